/*
 * Base for the command-line tools: launch records the running application, parses the arguments
 * and calls run, turning any uncaught Throwable into a stack trace and exit code 1. Arguments go
 * through a jargs parser when createOptions returns one, otherwise through a simple scan that
 * turns leading dash arguments into properties. Help is printed before parsing when the first
 * argument asks for it, and again after parsing when the parser sees --help. The constructor
 * installs ZendeNoServices as the shared application services.
 */
package com.zendeno.cli;

import com.welneria.framework.CommonApplicationServices;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.framework.listener.TextUtils;
import com.zendeno.attach.AttachMessages;
import com.zendeno.cli.console.EndOfInputException;
import jargs.gnu.CmdLineParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

abstract public class CliApplication {

    public static void printError(String message) {
        System.err.println(message);
    }

    public static void printOut(String message) {
        System.out.println(message);
    }
    
    /**
     * Calls System.exit, so control never comes back to the caller.
     */
    public static void exit(int exitCode) {
        System.exit(exitCode);
    }

    private static CliApplication instance;
    /**
     * Set before parsing, so getInstance already returns app while options are parsed and while
     * run executes.
     */
    protected static void launch(CliApplication app, String[] args) {
        instance = app;
        try {
            HelpAwareOptions options = app.createOptions();
            if (options != null) {
                app.parseOptions(args, options);
            }
            else {
                app.parseArgs(args);
            }
            
            app.run();
        } 
        catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }
    
    protected static CliApplication getInstance() {
        return instance;
    }

    protected HelpAwareOptions createOptions() {
        return null;
    }

    protected abstract void printUsage();
    protected abstract boolean isInteractive();

    protected abstract void run() throws EndOfInputException;

    public static void printOptions(List<CliOption> options) {
        printOptions(options, null);
    }

    /**
     * Hidden options are skipped entirely. For the others the name line, such as "    -file=path",
     * is always printed; a filter that rejects an option hides only its description, whose lines
     * are split at newlines and wrapped at 70 columns with an eight-space indent.
     */
    public static void printOptions(List<CliOption> options, OptionFilter optionFilter) {
        Iterator<CliOption> listIterator = options.iterator();
        while (listIterator.hasNext()) {
            CliOption opt = listIterator.next();
            if (opt.isHidden()) continue;

            System.out.print("    -" + opt.getName());
            if (opt.getValueName() != null) {
                System.out.print("=" + opt.getValueName());
            }
            System.out.println();
            if (optionFilter != null && !optionFilter.accept(opt)) {
				continue;
			}
			String[] help = opt.getDescription().split("\n");
            for (int i = 0; i < help.length; i++) {
                System.out.println(TextUtils.wrapText(help[i], 70, "        "));
            }
        }
    }

    public static interface OptionFilter {
        boolean accept(CliOption option);
    }

    private List<CliOption> optionList;
    private Properties properties;

    /**
     * Installs ZendeNoServices before anything else uses CommonApplicationServices; a
     * NoClassDefFoundError from SystemUtil.initialize is ignored so the tool still starts.
     */
    public CliApplication() {
        this.optionList = new LinkedList<CliOption>();
        CommonApplicationServices.setInstance(new ZendeNoServices());
        try {
            SystemUtil.initialize();
        }
        catch (NoClassDefFoundError e) {
            // ignore
        }
    }

    protected List<CliOption> getOptionList() {
        return optionList;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * showHelpIfRequested looks at the raw array first, so -help, /help or /? are handled before
     * the parser can reject them.
     */
    protected <P extends HelpAwareOptions> void parseOptions(String[] args, P options) throws IOException {
        showHelpIfRequested(args);
        options.parseCommandLine(args);
        if (options.getHelp()) printUsage();
    }

    /**
     * Returns the arguments left after the leading dash options were taken into properties.
     */
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        showHelpIfRequested(args);
        LinkedList<String> argList = new LinkedList<String>(Arrays.asList(args));
        parseProperties(argList);
        return argList;
    }

    private void showHelpIfRequested(String[] args) {
        // An empty argument list shows usage only in non-interactive tools.
        if ((!isInteractive() && args.length == 0) || (args.length > 0 && (args[0].equals("-help") || args[0].equals("/help") || args[0].equals("/?")))) {
            printUsage();
        }
    }

    protected void parseProperties(LinkedList<String> argList) {
        properties = readProperties(argList);
    }

    /**
     * Takes arguments from the front while they start with a dash and stops at the first one that
     * does not, leaving it and the rest in argList. For example -Out=a.txt becomes key out with
     * value a.txt, and -verbose becomes key verbose with an empty value; a repeated key keeps the
     * later value.
     */
    protected Properties readProperties(LinkedList<String> argList) {
        Properties props = new Properties();
        while (argList.size() > 0) {
            String arg = (String) argList.getFirst();
            if (!arg.startsWith("-")) break;
            int posEq = arg.indexOf('=');
            String value;
            if (posEq > -1) {
                value = arg.substring(posEq + 1);
                arg   = arg.substring(0, posEq);
            }
            else {
                value = "";
            }
            props.setProperty(arg.substring(1).toLowerCase(), value);
            argList.removeFirst();
        }
        return props;
    }

    /**
     * Adds a help option to every jargs parser; subclasses register their own options before
     * calling parseCommandLine so that a single parse handles them all.
     */
    protected class HelpAwareOptions extends CmdLineParser {
        public boolean getHelp() {
            return help;
        }

        public void parseCommandLine(String[] args) {
            try {
                CmdLineParser.Option helpc = addBooleanOption("help");
                parse(args);
                help = asBoolean(getOptionValue(helpc));
            }
            catch (CmdLineParser.OptionException ex) {
                // A parse error prints the message and then the usage text; whether the run goes
                // on depends on the subclass's printUsage.
                usageError(ex.getMessage());
            }
        }

        protected void usageError(String message) {
            printError(AttachMessages.getString("usage.error.console", new Object[] { message }));
            printUsage();
        }

        protected boolean asBoolean(Object value) {
            if (value == null) return false;
            // Expects the Boolean a boolean option yields; null, meaning the option was absent,
            // gives false.
            return ((Boolean) value).booleanValue();
        }

        protected String asString(Object value) {
            if (value == null) return null;
            return value.toString();
        }

        private boolean help;
    }
}
