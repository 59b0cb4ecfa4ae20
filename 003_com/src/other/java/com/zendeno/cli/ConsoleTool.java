/*
 * Base for command-line tools. run stores the tool as the shared instance and parses the
 * arguments. It uses an OptionValues parser from createAttachConsole if one is returned, and the
 * simple parseOptions otherwise, then calls execute. Usage is printed for help flags before any
 * parsing. UserCanceledException ends run quietly, while any other Throwable prints its stack
 * trace and exits with code 1. All output goes through one static installer console.
 */
package com.zendeno.cli;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.setup.FrameworkSetup;
import com.welneria.framework.util.CommandLineParser;
import com.welneria.framework.util.TextWrapper;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.MessageStatus;
import com.install4j.runtime.installer.helper.console.ConsoleImpl;
import com.zendeno.attach.AttachMessages;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class ConsoleTool {
    /**
     * Shared by the static print helpers and all subclasses.
     */
    protected static ConsoleImpl console = ConsoleImpl.getInstance();

    /**
     * Set by run; getInstance returns null before run is called.
     */
    private static ConsoleTool instance;
    /**
     * Handed out by reference from getCommands, so callers change this list directly.
     */
    private List<CliOption> commands = new LinkedList<CliOption>();

    /**
     * Null until setOptions runs, which only happens on the parseArgs path of run.
     */
    private Properties options;

    public ConsoleTool() {
        // Console-backed services are installed before the framework setup, and a missing setup
        // class is tolerated.
        CommonApplicationServices.setInstance(new ConsoleServices());

        try {
            FrameworkSetup.initialize();
        } catch (NoClassDefFoundError e) {
            // the class is optional at runtime
        }

    }

    /**
     * Returning null makes run use parseArgs and parseOptions instead of an OptionValues parser.
     */
    protected OptionValues createAttachConsole() {
        return null;
    }

    public static void printOptions(List<CliOption> list) {
        printOptions(list, null);
    }

    /**
     * Hidden options are skipped; each other option's name and argument are printed, but the
     * description only when no filter is given or the filter approves it, one wrapped and indented
     * block per line of the description.
     */
    public static void printOptions(List<CliOption> list, HelpFilter filter) {
        for (CliOption o : list) {
            if (o.isHidden()) {
                continue;
            }
            console.print("    -" + o.getName());
            if (o.getArgumentName() != null) {
                console.print("=" + o.getArgumentName());
            }
            console.println();

            if (filter == null || filter.isPrintHelp(o)) {
                for (String line : o.getDescription().split("\n")) {
                    console.println(TextWrapper.wrapIndented(line, 70, "        "));
                }
            }
        }
    }

    protected List<CliOption> getCommands() {
        return commands;
    }

    protected abstract void printUsage();

    public Properties getOptions() {
        return options;
    }

    protected abstract void execute() throws UserCanceledException;

    public static void showFailure(String message) {
        console.showFailure(message);
    }

    public static void printLine(String line) {
        console.println(line);
    }

    public static void printError(String errorMessage) {
        console.println(errorMessage, MessageStatus.ERROR);
    }

    public static void printSuccess(String successMessage) {
        console.println(successMessage, MessageStatus.SUCCESS);
    }

    public void exit(int code) {
        System.exit(code);
    }

    /**
     * Usage can be printed both by the raw help check before parsing and after parsing when the
     * registered help option was set.
     */
    protected <P extends com.zendeno.cli.ConsoleTool.OptionValues> void runWithArgs(String[] args, P attachConsole) throws IOException {
        this.showHelpIfRequested(args);
        attachConsole.parse(args);
        if (attachConsole.isHelpRequested()) {
            this.printUsage();
        }
    }

    /**
     * Leading dash options are consumed into the options Properties; the returned list holds what
     * remains from the first argument without a dash onward.
     */
    protected LinkedList<String> parseArgs(String[] optionArray) throws IOException {
        this.showHelpIfRequested(optionArray);
        LinkedList<String> optionList = new LinkedList<String>(Arrays.asList(optionArray));

        this.setOptions(optionList);
        return optionList;
    }

    private void showHelpIfRequested(String[] optionArray) {
        // Usage is printed for an empty argument list when the tool disallows it, or when the
        // first argument is -help, /help or /?.
        if (!allowsEmptyArgs() && optionArray.length == 0 || optionArray.length > 0 && (optionArray[0].equals("-help") || optionArray[0].equals("/help") || optionArray[0].equals("/?"))) {
            this.printUsage();
        }
    }

    protected void setOptions(LinkedList<String> optionList) {
        this.options = this.parseOptions(optionList);
    }

    /**
     * Removes leading dash arguments from optionList as it goes and stops at the first one without
     * a dash; e.g. "-Port=80" stores key "port" with value "80", and "-verbose" stores "verbose"
     * with an empty value. A repeated name keeps its last value.
     */
    protected Properties parseOptions(LinkedList<String> optionList) {
        Properties options = new Properties();

        while (!optionList.isEmpty()) {
            String option = optionList.getFirst();
            if (!option.startsWith("-")) {
                return options;
            }

            String value = "";
            // 61 is the char code of '='; splitting at its first occurrence turns "-a=b=c" into
            // key "a" and value "b=c", and keeps the value's case.
            int indexOfEqual = option.indexOf(61);
            if (indexOfEqual > -1) {
                value = option.substring(indexOfEqual + 1);
                option = option.substring(0, indexOfEqual);
            }

            options.setProperty(option.substring(1).toLowerCase(), value);

            optionList.removeFirst();
        }

        return options;
    }

    public static void run(ConsoleTool tool, String[] args) {
        instance = tool;

        try {
            OptionValues attachConsole = tool.createAttachConsole();
            if (attachConsole != null) {
                tool.runWithArgs(args, attachConsole);
            } else {
                tool.parseArgs(args);
            }
            // Reached whenever parsing returns normally, including after usage was printed.
            tool.execute();
        }
        catch (UserCanceledException userCanceledException) {
        }
        catch (Throwable t) {
            t.printStackTrace();
            tool.exit(1);
        }
    }

    protected static ConsoleTool getInstance() {
        return instance;
    }

    protected abstract boolean allowsEmptyArgs();

    public interface HelpFilter {
        boolean isPrintHelp(CliOption option);
    }

    /**
     * An inner class, so usageError can call printUsage on the enclosing tool.
     */
    public class OptionValues extends CommandLineParser {
        private boolean helpRequested;

        protected OptionValues() {
        }

        public boolean isHelpRequested() {
            return this.helpRequested;
        }

        /**
         * The help option is registered before parsing so -help is accepted; a parse error shows a
         * failure line and the usage instead of being thrown.
         */
        public void parse(String[] args) {
            try {
                Option helpOption = addBooleanOption("help");
                parseArguments(args);
                this.helpRequested = this.toBoolean(getOptionValue(helpOption));
            }
            catch (OptionException e) {
                this.usageError(e.getMessage());
            }
        }

        protected void usageError(String message) {
            ConsoleTool.showFailure(AttachMessages.getString("usage.error.console", message));
            ConsoleTool.this.printUsage();
        }

        /**
         * Absent options come back as null, which these converters map to false, 0 and null.
         */
        protected boolean toBoolean(Object o) {
            if (o == null) {
                return false;
            }
            return (Boolean)o;
        }

        protected long toLong(Object o) {
            if (o == null) {
                return 0;
            }
            return ((Number)o).longValue();
        }

        protected String toText(Object o) {
            if (o == null) {
                return null;
            }

            return o.toString();
        }
    }
}
