/*
 * Turns a command-line array into a list of remaining arguments plus a Properties map of leading
 * options. parseArguments checks the Java version and may print usage. It then copies the array
 * into a LinkedList and passes it to storeOptions, which strips the leading "-name[=value]"
 * entries into the options field through readOptions. The shortened list is returned for the
 * subclass to consume. Subclasses that use an OptionParser call parseWithParser instead, which
 * shows usage when help was requested.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.cli.CliOption;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CommandLineApplication
{
    abstract protected boolean requiresArguments();

    abstract protected void printUsage();

    /**
     * Holds CliOption entries that subclasses register; printOptionList prints them and subclasses
     * can check used option names against them.
     */
    private List optionList = new LinkedList();
    private Properties options;

    /**
     * Prints each entry as "    -name=hint", then its description lines wrapped to 70 columns and
     * indented by eight spaces. The list must hold only CliOption entries.
     */
    public static void printOptionList(List optionList) 
    {
        // Unchecked cast: an element that is not a CliOption fails with ClassCastException only
        // when the loop reaches it.
        for (CliOption option : (List<CliOption>)optionList)
        {
            System.out.print("    -" + option.getName());
            if (option.getValueName() != null)
            {
                System.out.print("=" + option.getValueName());
            }
            System.out.println();
            // Each newline-separated part of the description is wrapped on its own, so explicit
            // line breaks in a description are kept.
            String[] lines = option.getDescription().split("\n");
            for (String line : lines)
            {
                System.out.println(StringUtils.wrapText(line, 70, "        "));
            }
        }
    }

    protected List getOptionList()
    {
        return optionList;
    }

    public Properties getOptions()
    {
        // Returns null until storeOptions has run.
        return options;
    }

    protected void parseWithParser(String[] args, OptionParser optionParser) throws IOException
    {
        optionParser.parseOptions(args);
        if (optionParser.isHelpRequested())
        {
            printUsage();
        }
    }

    protected LinkedList parseArguments(String[] args) throws IOException
    {
        FrontendApplication.checkJavaVersion();
        // Usage is printed when the command line is empty and the subclass does not require
        // arguments, or when the first argument is a help token. Only args[0] is tested, so a
        // later "-help" is stored as an ordinary option.
        if (!requiresArguments() && args.length == 0 ||
            args.length > 0 && (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?")))
        {
            printUsage();
        }
        // A mutable copy is needed because storeOptions and subclasses remove consumed elements
        // from the front of the list.
        LinkedList arguments = new LinkedList(Arrays.asList(args));
        storeOptions(arguments);
        return arguments;
    }
    
    /**
     * Reads the leading options from the argument list and stores them.
     * 
     * @param arguments : list of command line arguments. 
     */
    protected void storeOptions(LinkedList arguments)
    {
        options = readOptions(arguments);
    }

    protected Properties readOptions(LinkedList arguments)
    {
        // Consumes elements from the front while they start with "-" and stops at the first one
        // that does not. Example: ["-Format=HTML", "-x", "out.html"] gives format=HTML and x=""
        // and leaves ["out.html"]. A repeated key keeps the last value.
        Properties props = new Properties();
        while (arguments.size() > 0)
        {
            String nextArg = (String) arguments.getFirst();
            if (!nextArg.startsWith("-"))
            {
                break;
            }

            String value = "";
            int equalIndex = nextArg.indexOf('=');
            if (equalIndex > -1)
            {
                value = nextArg.substring(equalIndex + 1);
                nextArg = nextArg.substring(0, equalIndex);
            }

            // Only the key is lower-cased and only one leading dash is dropped, so "--Name" gives
            // the key "-name" and values keep their case.
            String key = nextArg.substring(1).toLowerCase();
            props.setProperty(key, value);
            arguments.removeFirst();
        }
        return props;
    }
}
