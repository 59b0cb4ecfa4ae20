/*
 * Base for command-line tools: a subclass calls run(), which stores the instance, parses the
 * arguments and then calls execute. Arguments go through an Arguments option parser when
 * createOptionParser returns one; otherwise leading -name=value arguments are parsed into
 * properties. Any Throwable from parsing or execution prints its stack trace and exits with status
 * 1. The subclass's printUsage is called when help is asked for, or when there are no arguments
 * and allowsNoArgs is false, and run still goes on to execute afterwards.
 */
package com.zendeno.cli;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.listener.OptionParser;
import com.welneria.framework.listener.TextFormatter;
import com.zendeno.attach.AttachMessages;
import com.zendeno.cli.console.InputClosedException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class CommandLine {
    private static CommandLine instance;

    private List<CliOption> options = new LinkedList<CliOption>();
    private Properties properties;

    public CommandLine() {
        // Installs the application services first; a missing FormatInitializer class is ignored so
        // the tool still starts without it.
        CommonApplicationServices.setInstance(new ApplicationServicesImpl());
        try {
            com.welneria.framework.locale.FormatInitializer.initialize();
        }
        catch(NoClassDefFoundError ncdfe) {}
    }

    protected Arguments createOptionParser() {
        // Returning null selects the plain parseArgs path in run.
        return null;
    }

    public static void printError(String s) {
        System.err.println(s);
    }

    public static void printLine(String sText) {
        System.out.println(sText);
    }

    public static void exit(int status) {
        System.exit(status);
    }

    protected static void run(CommandLine commandLine, String[] args) {
        // Stored before parsing, so getInstance works during parsing and during execute.
        instance = commandLine;
        try {
            Arguments arguments = commandLine.createOptionParser();
            if (arguments != null) {
                commandLine.runWith(args, arguments);
            } else {
                commandLine.parseArgs(args);
            }
            commandLine.execute();
        } catch (Throwable t) {
            t.printStackTrace();
            exit(1);
        }
    }

    protected static CommandLine getInstance() {
        return instance;
    }

    protected abstract void printUsage();

    protected abstract boolean allowsNoArgs();

    protected abstract void execute() throws InputClosedException;

    public static void printOptions(List<CliOption> lOptions) {
        printOptions(lOptions, null);
    }

    /**
     * Hidden options are skipped entirely. When the filter rejects an option, its name line is
     * still printed but its help text is not. Each help line is wrapped at 70 columns with an
     * eight-space indent.
     */
    public static void printOptions(List<CliOption> lOptions, HelpFilter helpFilter) {
        for (CliOption option : lOptions) {
            if (!option.isHidden()) {
                System.out.print("    -" + option.getName());
                String sParameters = option.getParameters();
                if (sParameters != null) {
                    System.out.print("=" + sParameters);
                }
                System.out.println();
                if (helpFilter != null && !helpFilter.isPrintHelp(option)) {
                    continue;
                }

                String sHelp = option.getHelp();
                // Any visible option whose help is printed needs non-null help text.
                String[] sHelpLines = sHelp.split("\n");
                for (String sHelpLine : sHelpLines) {
                    System.out.println(TextFormatter.wrap(sHelpLine, 70, "        "));
                }
            }
        }
    }

    protected List<CliOption> getOptions() {
        return options;
    }
    
    public Properties getProperties() {
        return properties;
    }

    protected class Arguments extends OptionParser {
        private boolean helpRequested;

        public boolean isHelpRequested() {
            return helpRequested;
        }

        public void parse(String[] args) {
            try {
                Option helpOption = addBooleanOption("help");
                parseArguments(args);

                // After a usage error, helpRequested stays false and the problem is reported
                // through printUsage instead.
                helpRequested = toBoolean(getOptionValue(helpOption));
            } catch (OptionException ex) {
                reportUsageError(ex.getMessage());
            }
        }

        protected void reportUsageError(String message) {
            CommandLine.printError(AttachMessages.getString("usage.error.console", new Object[]{message}));
            printUsage();
        }

        protected boolean toBoolean(Object o) {
            if (o == null) {
                return false;
            }

            // A non-null value must be a Boolean, just as toLong needs a Number.
            return (Boolean) o;
        }

        protected long toLong(Object o) {
            if (o == null) {
                return 0;
            }

            return ((Number) o).longValue();
        }

        protected String toText(Object o) {
            if (o == null) {
                return null;
            }

            return o.toString();
        }
    }

    protected <P extends Arguments> void runWith(String[] args, P parser) throws IOException {
        // Checks the raw args first, so a leading -help can print usage twice: once here and once
        // more when the parser reports help.
        showHelpIfRequested(args);

        parser.parse(args);
        if (parser.isHelpRequested()) {
            printUsage();
        }
    }

    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        showHelpIfRequested(args);

        LinkedList<String> arguments = new LinkedList<String>(Arrays.asList(args));
        setProperties(arguments);
        return arguments;
    }

    private void showHelpIfRequested(String[] args) {
        // Only the first argument is checked for -help, /help or /?.
        if ((!allowsNoArgs() && args.length == 0)
                || args.length > 0 && (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?"))) {
            printUsage();
        }
    }

    protected void setProperties(LinkedList<String> arguments) {
        properties = parseProperties(arguments);
    }

    protected Properties parseProperties(LinkedList<String> arguments) {
        Properties properties = new Properties();
        // Consumes the leading arguments that start with "-" and stops at the first that does not,
        // leaving the rest in the list for the caller. Example: [-Port=80, -v, file] gives port=80
        // and v="" and leaves [file].
        while (arguments.size() > 0) {
            String name = arguments.getFirst();
            if (!name.startsWith("-")) {
                break;
            }

            String value = "";
            int i = name.indexOf('=');
            if (i > -1) {
                // parameter
                value = name.substring(i + 1);
                name = name.substring(0, i);
            }
            // name
            properties.setProperty(name.substring(1).toLowerCase(), value);
            arguments.removeFirst();
        }
        return properties;
    }

    public interface HelpFilter {

        boolean isPrintHelp(CliOption option);
    }
}
