/*
 * Holds the option definitions and parsed option values shared by the command-line tools.
 * parseCommandLine first shows usage when appropriate. applyProperties then turns the leading
 * "-name[=value]" arguments into properties, which getProperties returns afterwards.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.welneria.framework.platform.StringUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class OptionApplication {

	private List<CliOption> options=new LinkedList<CliOption>();
	/**
	 * Null until parseCommandLine has run.
	 */
	private Properties properties;
	protected abstract void printUsage();
	protected abstract boolean requiresArgs();


	public static void printOptions(List<CliOption> options) {
		for (CliOption option : options) {
			System.out.print("    -"+option.getName());
			if (option.getValueName()!=null) {
				System.out.print("="+option.getValueName());
			}
			System.out.println();
			String description = option.getDescription();
			String[] lines = description.split("\n");
			for (String line : lines) {
				// Each description line is wrapped at 70 columns with an eight-space indent.
				System.out.println(StringUtils.wrapText(line, 70, "        "));
			}
		}
	}

	protected List<CliOption> getOptions() {
		return options;
	}

	public Properties getProperties() {
		return properties;
	}

    protected LinkedList<String> parseCommandLine(String[] args) throws IOException {
    	FrontendApplication.checkStartupConditions();
    	// Usage is shown for an empty command line when arguments are not required, or when the
    	// first argument is exactly "-help". Parsing continues if printUsage returns.
    	if ((!requiresArgs() && args.length==0) || (args.length>0 && args[0].equals("-help"))) {
            printUsage();
    	}

		LinkedList<String> remainingArgs=new LinkedList<String>(Arrays.asList(args));
		applyProperties(remainingArgs);
		return remainingArgs;
    }

	protected void applyProperties(LinkedList<String> remainingArgs) {
		properties = parseProperties(remainingArgs);
	}

	protected Properties parseProperties(LinkedList<String> remainingArgs) {
		Properties result=new Properties();
		// Consumes arguments from the front while they start with "-". "-Sort=True" stores key
		// "sort" with value "True", since only the key is lower-cased. "-quiet" stores an empty
		// value, and a later duplicate key overwrites an earlier one. The first non-option
		// argument stays in the list.
		while (remainingArgs.size()>0) {
			String s = remainingArgs.getFirst();
			if (!s.startsWith("-")) {
				return result;
			}

			String key=s;
			String value;
			int equalsIndex = s.indexOf('=');
			if (equalsIndex>-1) {
				value=s.substring(equalsIndex+1);
				key=s.substring(0, equalsIndex);
			}
			else {
				value="";
			}
			result.setProperty(key.substring(1).toLowerCase(), value);
			remainingArgs.removeFirst();
		}
		return result;
	}


}
