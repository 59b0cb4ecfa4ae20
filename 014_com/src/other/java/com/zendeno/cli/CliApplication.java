/*
 * run stores the application as the shared instance, parses arguments, then calls execute; any
 * Throwable is printed and ends in exit(1). Parsing goes through a HelpAwareOptions parser when
 * createHandler returns one. Otherwise parseArgs turns leading dash arguments into lowercase-keyed
 * Properties. checkHelp runs before either parse path. printOptions renders option lists for help
 * output.
 */
package com.zendeno.cli;

import cmdline.parser.CommandLineParser;
import com.welneria.framework.util.BaseUtils;
import com.zendeno.cli.console.CliUsageException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Encapsulate common behavior for CLI applications.
 * Use getInstance() to obtain the current CliApplication.
 */
public abstract class CliApplication {

    private static CliApplication instance;

    protected static void run(CliApplication cliApp, String[] argv) {
        // Set before parsing so getInstance works while parsing and during execute.
        instance = cliApp;

        try {
            HelpAwareOptions handler = cliApp.createHandler();
            if (handler != null) {
                cliApp.runWith(argv, handler);
            }
            else {
                // The remaining argument list returned here is not kept; the options are available
                // through getProperties.
                cliApp.parseArgs(argv);
            }
            cliApp.execute();
        }
        catch(Throwable e) {
            // Catches CliUsageException from execute as well as Errors, all ending with status 1.
            e.printStackTrace();
            cliApp.exit(1);
        }
    }

    protected void exit(int exitCode) {
        System.exit(exitCode);
    }

    protected HelpAwareOptions createHandler() {
        return null;
    }

    protected static CliApplication getInstance() {
        return instance;
    }

    protected abstract void printHelp();

    protected abstract boolean acceptsEmptyArgs();

    protected abstract void execute() throws CliUsageException;

    public static void printOptions(List<CliOption> infos) {
        printOptions(infos, null);
    }

    public static void printOptions(List<CliOption> infos, OptionFilter filter) {
        for (CliOption info: infos) {
            if (!info.isHidden()) {
                System.out.print("    -" + info.getName());
                if (info.getValueName() != null) {
                    System.out.print("=" + info.getValueName());
                }
                System.out.println();
                // Hidden options are skipped entirely. The name line is always printed, but the
                // description only when there is no filter or the filter accepts it. Each
                // description line is wrapped at 70 characters with an eight-space indent.
                if (filter == null || filter.accept(info)) {
                    for (String optionDesc: info.getDescription().split("\n")) {
                        System.out.println(BaseUtils.wrapIndented(optionDesc, 70, "        "));
                    }
                }
            }
        }
    }

    private List<CliOption> options = new LinkedList<CliOption>();

    protected List<CliOption> getOptions() {
        return options;
    }

    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    protected <P extends HelpAwareOptions> void runWith(String[] argv, P parseTarget) throws IOException {
        checkHelp(argv);
        parseTarget.parse2(argv);
        if (parseTarget.isHelpRequested()) {
            printHelp();
        }
    }

    protected LinkedList<String> parseArgs(String[] argv) throws IOException {
        checkHelp(argv);

        LinkedList<String> argList = new LinkedList<String>(Arrays.asList(argv));

        storeProperties(argList);
        return argList;
    }

    private void checkHelp(String[] argv) {
        // Help is printed when empty arguments are not accepted and none were given, or when the
        // first argument is -help, /help or /?. Only the first argument is inspected.
        if ((!acceptsEmptyArgs() && argv.length == 0) || argv.length > 0 && (argv[0].equals("-help") || argv[0].equals("/help") || argv[0].equals("/?"))) {
            printHelp();
        }
    }

    protected void storeProperties(LinkedList<String> argList) {
        properties = parseProperties(argList);
    }

    /**
     * Consumes leading arguments until the first one not starting with "-". For example,
     * ["-Port=8849", "-v", "app"] gives {port=8849, v=""} and leaves ["app"]. Keys are lowercased,
     * values keep their case, the split is at the first '=', and a repeated key overwrites the
     * earlier value.
     */
    protected Properties parseProperties(LinkedList<String> argList) {
        Properties properties = new Properties();
        while (argList.size() > 0) {
            String argument = argList.getFirst();
            if (!argument.startsWith("-")) {
                break;
            }
            else {
                int equalPos = argument.indexOf('=');
                String value = "";
                if (equalPos > -1) {
                    value = argument.substring(equalPos + 1);
                    argument = argument.substring(0, equalPos);
                }
                properties.setProperty(argument.substring(1).toLowerCase(), value);
                argList.removeFirst();
            }
        }
        return properties;
    }

    protected class HelpAwareOptions extends CommandLineParser {
        private boolean helpRequested;

        public boolean isHelpRequested() {
            return helpRequested;
        }

        /**
         * The help option is registered on every call before parsing. A parse error prints a usage
         * error and help instead of throwing, leaving helpRequested false.
         */
        public void parse2(String[] argv) {
            try {
                Option helpSpec = addBooleanOption("help");
                parse(argv);
                helpRequested = asBoolean(getOptionValue(helpSpec));
            }
            catch (OptionException e) {
                printUsageError(e.getMessage());
            }
        }

        protected void printUsageError(String message) {
            System.err.println("Usage error: " + message);
            printHelp();
        }

        protected boolean asBoolean(Object value) {
            // An absent option value means false.
            if (value == null) {
                return false;
            }
            else {
                return (Boolean) value;
            }
        }
    }

    public static interface OptionFilter {
        boolean accept(CliOption info);
    }
}
