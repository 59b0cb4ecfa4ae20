/*
 * Provides the shared command-line front end for tools that take leading tool-specific arguments,
 * then global options, then one or more jobs, each made of a name, options and an output file.
 * parseArgs drives the flow. It lets the subclass consume its leading arguments through
 * consumeCommandArgs, reads the global options, and turns the rest into ExportJob objects. Finally
 * it checks the global option names against the known list. Each stage consumes the same
 * LinkedList in place, so it sees only what earlier stages left. Help and errors end the process
 * through System.exit, while exitApplication can be redirected by a static callback.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.detail.NameHolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Base class for command-line tools that parse global options followed by a
 * list of named commands, each with options and an output file.
 */
public abstract class CommandLineTool {

    /**
     * These keys are lower-case because parseOptions lower-cases option names before storing them,
     * and getProperty must match exactly.
     */
    private static final String OUTPUT_DIR_OPTION = "outputdir";
    private static final String IGNORE_ERRORS_OPTION = "ignoreerrors";

    /**
     * Jobs parsed from the command line; this stays null until parseArgs runs.
     */
    private List<ExportJob> exports;
    /**
     * Options accepted before the first job; they are filled in by the constructor and checked by
     * validateOptions.
     */
    private List<NameHolder> globalOptions = new LinkedList<NameHolder>();
    /**
     * Global options as parsed by parseArgs, keyed by lower-case name without the dash.
     */
    private Properties options;
    /**
     * ignoreErrors and outputDir are both set from the global options before parseExports runs,
     * because parseExports reads them.
     */
    private boolean ignoreErrors = false;
    private File outputDir;


    /**
     * Prints each option with its value format and its wrapped description
     * to System.out.
     */
    public static void printOptions(List<NameHolder> options) {
        // Each holder supplies the option name, an optional value format printed after an equals
        // sign, and a description. For example, ignoreerrors with true|false prints "
        // -ignoreerrors=true|false".
        for (NameHolder holder : options) {
            System.out.print("    -" + holder.getPrimary());

            if (holder.getSecondary() != null) {
                System.out.print("=" + holder.getSecondary());
            }
            System.out.println();
            
            // The description may hold several paragraphs separated by newlines, and each is
            // passed on its own to wrapText with width 70 and an eight-space prefix.
            String[] lines = holder.getTertiary().split("\n");
                for (String line : lines) {
                    System.out.println(StringUtils.wrapText(line, 70, "        "));
                }
        }

    }


    public static void waitForEventQueue() {
        try {
            // invokeAndWait with an empty task blocks the caller until the Swing event queue has
            // processed every event posted before it; exceptions from the wait are dropped.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // This method is only used for synchronization.
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }


    protected CommandLineTool() {
        // getCommandName is called here, inside the base constructor, so the subclass
        // implementation runs before the subclass's own fields are initialised and must not depend
        // on them.
        globalOptions.add(new NameHolder(OUTPUT_DIR_OPTION, "[output directory]", "Base directory to be used when the output file for a " + getCommandName() + " is a relative file."));
        globalOptions.add(new NameHolder(IGNORE_ERRORS_OPTION, "true|false", "Ignore errors that occur when options for a " + getCommandName()
                                        + " cannot be set and continue with the next " + getCommandName() + ". The default value is \"false\", i.e. the export is terminated, when the first error occurs."));
    }


    protected abstract void consumeCommandArgs(LinkedList<String> args);

    protected abstract void printCommandList();

    protected abstract String getCommandName();

    protected abstract GraphModel getCommands();

    protected abstract void printCommandDetails(GraphModel commandsModel);


    protected List<NameHolder> getGlobalOptions() {
        return globalOptions;
    }


    public Properties getOptions() {
        return options;
    }


    public List<ExportJob> getExports() {
        return exports;
    }


    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }


    protected void parseArgs(String[] args) {
        FrontendApplication.checkJavaVersion();

        // printHelp ends with System.exit(0), so an empty argument list or -help never reaches the
        // parsing below.
        if (args.length == 0 || args[0].equals("-help")) {
            printHelp();
        }

        LinkedList<String> list = new LinkedList<String>(Arrays.asList(args));
        // The subclass removes its own leading arguments first; whatever remains must start with
        // the global options.
        consumeCommandArgs(list);
        options = parseOptions(list);

        String outputDirPath = options.getProperty(OUTPUT_DIR_OPTION, null);
        if (outputDirPath != null) {
            outputDir = new File(outputDirPath);
        }
        
        // ignoreerrors counts only when its value is "true" in any letter case. Any other value,
        // including the empty value of a bare -ignoreerrors, leaves it false.
        String ignoreOption = options.getProperty(IGNORE_ERRORS_OPTION, null);
        if (ignoreOption != null && ignoreOption.equalsIgnoreCase("true")) {
            ignoreErrors = true;
        }

        // A null result means a job was missing its options or its output file.
        exports = parseExports(list);
        if (exports == null) {
            System.exit(1);
        }

        FrontendApplication.initHeadless();

        // Only the global options are checked here. An unknown one ends the process with status
        // -1, after the jobs have already been parsed.
        if (!validateOptions(globalOptions, options)) {
            System.exit(-1);
        }
    }


    /**
     * Accepts only names that end in .jps, in any letter case, and that exist on disk. Either
     * failure prints a message and exits with status 1.
     */
    protected File validateSnapshotFile(String fileName) {
        if (!fileName.toLowerCase().endsWith(".jps")) {
            System.err.println("Error: " + fileName + " is not a valid snapshot file. Snapshot files have a .jps extension.");
            System.exit(1);
        }

        File snapshotFile = new File(fileName);
        if (!snapshotFile.exists()) {
            System.err.println("The snapshot file " + snapshotFile + " does not exist.");
            System.exit(1);
        }
        return snapshotFile;
    }


    protected void printHelp() {
        // Headless setup runs before getCommands, and printCommandDetails prints the returned
        // model after the global options.
        FrontendApplication.initHeadless();
        GraphModel commandsModel = getCommands();

        printCommandList();
        System.out.println("              \"" + getCommandName() + " name\" [options] \"output file\"");
        System.out.println("              \"" + getCommandName() + " name\" [options] \"output file\" ...");
        System.out.println();
        System.out.println("where \"snapshot file\" is a snapshot file with a .jps extension");
        System.out.println("      [global options] is a list of options in the format -option=value");
        System.out.println("      \"" + getCommandName() + " name\" is one of the " + getCommandName() + " names listed below ");
        System.out.println("      [options] is a list of options in the format -option=value");
        System.out.println("      \"output file\" is the output file for the export");
        System.out.println();
        System.out.println("Global options:");
        printOptions(globalOptions);
        System.out.println();
        System.out.println("Available " + getCommandName() + " names and options:");
        printCommandDetails(commandsModel);

        System.exit(0);
    }


    /**
     * Parse the remaining command line into a list of export jobs.
     */
    protected List<ExportJob> parseExports(LinkedList<String> args) {
        List<ExportJob> exports = new ArrayList<ExportJob>();
        // Each round consumes one job: a name, any dash options, then the output file. For
        // example, "Hot spots" -format=html report.html yields a job named "Hot spots" with
        // format=html and report.html as its file.
        while (args.size() > 0) {
            String secondaryName = args.removeFirst().trim();

            // A name with nothing after it, or options with no output file, makes the whole parse
            // fail with null.
            if (!hasArgument(args)) {
                return null;
            }

            Properties options = parseOptions(args);
            if (!hasArgument(args)) {
                return null;
            }

            String outputFilePath = args.removeFirst().trim();
            File outputFile = new File(outputFilePath);
            // Relative paths are resolved against -outputdir when it is given; otherwise
            // getCanonicalFile resolves them against the current directory.
            if (!outputFile.isAbsolute() && outputDir != null) {
                outputFile = new File(outputDir, outputFilePath);
            }
            try {
                outputFile = outputFile.getCanonicalFile();
            } catch (IOException e) {
                System.err.println("The output file \"" + outputFile + "\" is not a valid path");
                // With ignoreerrors the job with the bad path is skipped and parsing continues;
                // its arguments have already been removed from the list.
                if (ignoreErrors) {
                    continue;
                }
                System.exit(1);
            }

            ExportJob job = new ExportJob(secondaryName, options, outputFile);
            exports.add(job);
        }
        return exports;
    }


    /**
     * Parse options from the command line. Options begin with a dash.
     */
    protected Properties parseOptions(LinkedList<String> args) {
        Properties properties = new Properties();
        while (args.size() > 0) {
            // Stops at the first argument without a leading dash and leaves it in the list for the
            // caller; dash arguments are removed as they are read.
            String name = args.getFirst();
            if (!name.startsWith("-")) {
                return properties;
            }
            // Text after the first '=' is the value, otherwise the value is empty. The name loses
            // its dash and is lower-cased, so -Format=HTML stores format=HTML. A repeated option
            // overwrites the earlier value.
            int equalsIndex = name.indexOf('=');
            String value = "";
            if (equalsIndex > -1) {
                value = name.substring(equalsIndex + 1);
                name = name.substring(0, equalsIndex);
            }
            properties.setProperty(name.substring(1).toLowerCase(), value);
            args.removeFirst();
        }
        return properties;
    }


    private boolean hasArgument(LinkedList<String> args) {
        if (args.size() == 0) {
            System.err.println("Invalid parameter for export command. Must be: \"view name\" [options] \"export file\"");
            return false;
        }
        return true;
    }


    /**
     * Validate the given options against the given list of named value holders.
     */
    protected boolean validateOptions(List<NameHolder> holders, Properties options) {
        // Stops at the first unknown name, so only that one is reported.
        for (Enumeration e = options.propertyNames(); e.hasMoreElements();) {
            if (!isKnownOption(holders, (String) e.nextElement())) {
                return false;
            }
        }
        return true;
    }


    private boolean isKnownOption(List<NameHolder> holders, String optionName) {
        for (NameHolder holder : holders) {
            // The comparison ignores case, though names from parseOptions are already lower-case.
            if (holder.getPrimary().equalsIgnoreCase(optionName)) {
                return true;
            }
        }
        System.err.println("The option \"" + optionName + "\" is invalid.");
        return false;
    }


    protected final void exitApplication() {
        // When a callback is set, it replaces the System.exit(0) call entirely.
        if (exitCallback != null) {
            exitCallback.onExit();
        } else {
            System.exit(0);
        }
    }


    public static void setExitCallback(ExitCallback callback) {
        exitCallback = callback;
    }


    /**
     * Shared by all instances; null until setExitCallback is called.
     */
    private static ExitCallback exitCallback;

    public static interface ExitCallback {
        void onExit();
    }

}
