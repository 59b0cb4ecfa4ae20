/*
 * Base class for command-line export tools. After the inherited option handling, parseArguments
 * reads the global outputdir and ignoreerrors options. It then splits the remaining arguments into
 * ExportRequest groups and checks the global option names against getOptionList. Invalid input
 * ends the process through System.exit, and printUsage also exits after printing. shutdown calls a
 * static ShutdownHandler if one was registered and otherwise exits with status 0.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.BaseFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

public abstract class ExportApplication extends SnapshotApplication
{
    private static final String OUTPUT_DIR_OPTION = "outputdir";
    private static final String IGNORE_ERRORS_OPTION = "ignoreerrors";

    abstract protected void printFormatHelp();

    abstract protected String getKindName();

    abstract protected BaseFrame getAvailableOptions();

    abstract protected void printAvailableOptions(BaseFrame baseFrame);

    /**
     * Null until parseArguments has run.
     */
    private List exports;
    private boolean ignoreErrors = false;
    private File outputDir;
    /**
     * Static, so one handler serves every instance in the process.
     */
    private static ShutdownHandler shutdownHandler;
    
    /**
     * Posting a no-op with invokeAndWait returns only after every event queued earlier on the
     * Swing event thread has run. Exceptions are swallowed, so the caller cannot tell whether the
     * wait completed.
     */
    public static void waitForEventThread()
    {
        try
        {
            // flush the queue
            SwingUtilities.invokeAndWait(new NoOpRunnable());
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    protected ExportApplication()
    {
        // Registering the two global options makes them appear in the usage text and lets
        // checkOptions accept them. getKindName is called here, during construction.
        getOptionList().add(new CliOption(OUTPUT_DIR_OPTION, "[output directory]", 
                "Base directory to be used when the output file for a " + 
                getKindName() + " is a relative file."));
        
        getOptionList().add(new CliOption(IGNORE_ERRORS_OPTION, "true|false",
                "Ignore errors that occur when options for a " + getKindName() + " cannot be set and continue " +
                "with the next " + getKindName() + ". The default value is \"false\", i.e. the export is terminated, when " +
                "the first error occurs."));
    }

    public List getExports()
    {
        return exports;
    }

    public boolean isIgnoreErrors()
    {
        return ignoreErrors;
    }
    
    @Override
    protected LinkedList parseArguments(String[] args) throws IOException
    {
        LinkedList arguments = super.parseArguments(args);
        
        // getOptions is filled by super.parseArguments through storeOptions, so these reads must
        // follow that call.
        String outputDirName = getOptions().getProperty(OUTPUT_DIR_OPTION, null);
        if (outputDirName != null) 
        {
            outputDir = new File(outputDirName);
        }
        
        String shouldIgnoreErrors = getOptions().getProperty(IGNORE_ERRORS_OPTION, null);
        // Any case of "true" enables the option and every other value leaves it false. Example:
        // "-ignoreerrors=TRUE" gives true, "-ignoreerrors=yes" gives false.
        if (shouldIgnoreErrors != null && shouldIgnoreErrors.equalsIgnoreCase("true")) 
        {
            ignoreErrors = true;
        }
        
        // parseExports reads outputDir and ignoreErrors, so both are set before this call.
        exports = parseExports(arguments);
        if (exports == null)
        {
            System.exit(1);
        }

        FrontendApplication.initForConsole();

        // Only the global options are checked here; per-export options are kept in each
        // ExportRequest and are not checked here. An unknown name exits with status -1.
        if (!checkOptions(getOptionList(), getOptions()))
        {
            System.exit(-1);
        }

        return arguments;
    }
    
    @Override
    protected void printUsage() 
    {
        FrontendApplication.initForConsole();
        // The available options are fetched after console init and before anything is printed.
        BaseFrame availableOptions = getAvailableOptions();
        printFormatHelp();
        System.out.println("              \"" + getKindName() + " name\" [options] \"output file\"");
        System.out.println("              \"" + getKindName() + " name\" [options] \"output file\" ...");
        System.out.println();
        printSnapshotHelp();
        System.out.println("      \"" + getKindName() + " name\" is one of the " + getKindName() + " names listed below ");
        System.out.println("      [options] is a list of options in the format -option=value");
        System.out.println("      \"output file\" is the output file for the export");
        System.out.println();
        System.out.println("Global options:");
        printOptionList(getOptionList());
        System.out.println();
        System.out.println("Available " + getKindName() + " names and options:");
        printAvailableOptions(availableOptions);
        // Exits, so a call to printUsage on this class never returns.
        System.exit(0);
    }
    
    protected List parseExports(LinkedList arguments)
    {
        // Consumes the list in groups: a name, any "-" options, then one output file. Example:
        // ["Threads", "-format=html", "t.html", "Heap", "h.csv"] gives two requests. A name with
        // nothing after it, or options with no file after them, print an error and return null.
        ArrayList exportsList = new ArrayList();
        while (arguments.size() > 0)
        {
            String viewName = (String) arguments.removeFirst();
            viewName = viewName.trim();

            if (!checkArgsPresent(arguments))
            {
                return null;
            }

            Properties params = readOptions(arguments);

            if (!checkArgsPresent(arguments))
            {
                return null;
            }

            String saveFileName = ((String) arguments.removeFirst()).trim();
            File outputFile = new File(saveFileName);
            // Relative paths are resolved against outputDir when it was given; otherwise the
            // working directory is used when the path is canonicalized.
            if (!outputFile.isAbsolute() && outputDir != null) {
                outputFile = new File(outputDir, saveFileName);
            }
            try 
            {
                // An invalid path drops this request when ignoreErrors is set and otherwise exits
                // with status 1.
                outputFile = outputFile.getCanonicalFile();
            }
            catch (IOException e) 
            {
                System.err.println("The output file \"" + outputFile + "\" is not a valid path");
                if (ignoreErrors) 
                {
                    continue;
                }
                else 
                {
                    System.exit(1);
                }
            }
            exportsList.add(new ExportRequest(viewName, params, outputFile));
        }
        return exportsList;
    }

    private boolean checkArgsPresent(LinkedList arguments)
    {
        if (arguments.size() == 0)
        {
            System.err.println("Invalid parameter for export command. Must be: \"view name\" [options] \"export file\"");
            return false;
        }
        else
        {
            return true;
        }
    }

    protected boolean checkOptions(List availableOptions, Properties usedOptions)
    {
        // Stops at the first unknown name. Names are compared case-insensitively, and readOptions
        // has already lower-cased the keys.
        Enumeration optionNames = usedOptions.propertyNames();
        while (optionNames.hasMoreElements())
        {
            String usedOption = (String) optionNames.nextElement();
            if (!isValidOption(availableOptions, usedOption))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isValidOption(List availableOptions, String usedOption)
    {
        for (CliOption option: (List<CliOption>)availableOptions)
        {
            if (option.getName().equalsIgnoreCase(usedOption))
            {
                return true;
            }
        }

        System.err.println("The option \"" + usedOption + "\" is invalid.");

        return false;
    }
    
    final protected void shutdown() 
    {
        // With a handler registered, the process is not exited here and the handler takes over.
        if (shutdownHandler != null) 
        {
            shutdownHandler.execute();
        }
        else
        {
            System.exit(0);
        }
    }
    
    public static void setShutdownHandler(ShutdownHandler handler) {
        shutdownHandler = handler;
    }

}
