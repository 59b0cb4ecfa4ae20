/*
 * Base for command-line export commands. It registers the output-dir, ignore-errors, CSV-separator
 * and bitmap options, then reads the remaining arguments as repeated export targets of type,
 * options and output file. Subclasses supply the mode, the export settings, a prepare step and the
 * option descriptions that printUsage lists. Parsing writes the CSV and bitmap options into the
 * global Configuration, starts the frontend headless and checks each global option name,
 * terminating on failure. exit runs a static handler shared by all instances or terminates the
 * process.
 */
package com.zendeno.frontend;

import com.zendeno.cli.ExportItem;
import com.zendeno.frontend.export.ProbeData;
import com.zendeno.model.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

public abstract class ExportCommand extends SnapshotCliCommand {
    /**
     * Callback set through setExitHandler that exit runs in place of terminating.
     */
    public static interface ExitHandler {
        void run();
    }


    /**
     * The mode's ordinal is passed as an index to message lookups, so the order VIEW, COMPARISON
     * picks the wording.
     */
    public static enum ExportMode {
        VIEW,
        COMPARISON
    }

    private static final String OPTION_OUTPUT_DIR = "outputdir";
    private static final String OPTION_IGNORE_ERRORS = "ignoreerrors";
    private static final String OPTION_CSV_SEPARATOR = "csvseparator";
    private static final String OPTION_BITMAP = "bitmap";

    private List<ViewKey> exportTargets;
    private boolean ignoreErrors = false;
    private File outputDir;
    /**
     * Static, so one handler serves every export command in the process.
     */
    private static ExitHandler exitHandler;

    protected ExportCommand() {
        // This runs in the constructor, and getModeIndex calls the abstract getMode, so a
        // subclass's getMode runs before that subclass's own fields are initialized.
        List<ExportItem> l = getOptions();
        l.add(new ExportItem(OPTION_OUTPUT_DIR, "<" + Messages.get("output.directory.console") + ">", Messages.get("output.dir.help.console", getModeIndex())));
        l.add(new ExportItem(OPTION_IGNORE_ERRORS, "true|false", Messages.get("ignore.errors.help.console", getModeIndex())));
        l.add(new ExportItem(OPTION_CSV_SEPARATOR, "<" + Messages.get("separator.character.console") + ">", Messages.get("csv.separator.help.console")));
        l.add(new ExportItem(OPTION_BITMAP, "false|true", Messages.get("export.bitmap.console")));
    }

    public static void flushEventQueue() {
        try {
            // Posts an empty task and waits for it, so every event queued before it has run when
            // this returns; exceptions, interruption included, are ignored.
            SwingUtilities.invokeAndWait(() -> {
            });
        } catch (Exception e) {
        }
    }

    protected abstract void prepare();

    protected abstract ExportMode getMode();

    protected abstract ProbeData getExportSettings();

    protected abstract void describeOptions(ProbeData probeData, Map<String, List<ExportItem>> exportSettings);

    public List<ViewKey> getExportTargets() {
        return exportTargets;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    private int getModeIndex() {
        return getMode().ordinal();
    }

    @Override
    protected LinkedList<String> parseCommandLine(String[] args) throws IOException {
        LinkedList<String> arguments = super.parseCommandLine(args);

        // Options come from the properties filled by the superclass parse; each keeps its default
        // when absent.
        String outputDirName = getProperties().getProperty(OPTION_OUTPUT_DIR, null);
        if (outputDirName != null) {
            outputDir = new File(outputDirName);
        }

        String ignoreErrorsStr = getProperties().getProperty(OPTION_IGNORE_ERRORS, null);
        if (ignoreErrorsStr != null) {
            // Only "true", in any case, sets ignoreErrors; any other value leaves it false.
            if (ignoreErrorsStr.equalsIgnoreCase("true")) {
                ignoreErrors = true;
            }
        }

        String csvSeparator = getProperties().getProperty(OPTION_CSV_SEPARATOR, null);
        if (csvSeparator != null) {
            // The separator must be exactly one character: "," passes, while ";;" prints an error
            // and terminates with status 1.
            if (csvSeparator.length() != 1) {
                printError(Messages.get("cvs.separator.single.character.console"));
                terminate(1);
            }
            Configuration.getInstance().getSettings().getExportSettings().setCsvSeparator(csvSeparator);
        }

        String exportBitmap = getProperties().getProperty(OPTION_BITMAP, null);
        if (exportBitmap != null) {
            // Any value other than "true", ignoring case, turns bitmap export off.
            boolean export = exportBitmap.equalsIgnoreCase("true");
            Configuration.getInstance().getSettings().getExportSettings().setExportBitmap(export);
        }

        // Targets are parsed after outputDir and ignoreErrors are set, because parseExportTargets
        // uses both; null means a target was incomplete.
        exportTargets = parseExportTargets(arguments);
        if (exportTargets == null) {
            terminate(1);
        }
        FrontendApplication.startHeadless();

        // Every global option name must match a registered option, ignoring case; the status for a
        // mismatch is -1.
        if (!validateOptions(getOptions(), getProperties())) {
            terminate(-1);
        }

        return arguments;
    }

    @Override
    protected void printUsage() {
        // Starts headless, reads the export settings and runs prepare before the usage text,
        // because describeOptions needs the settings; it ends with status 0.
        FrontendApplication.startHeadless();
        ProbeData probeData = getExportSettings();
        prepare();

        String usage = Messages.get("export.target.type.usage.console", getModeIndex());
        println("              " + usage);
        println("              " + usage + " ...");
        println("");
        printSnapshotExtensions();
        println("      " + Messages.get("export.target.type.parameter.console", getModeIndex()));
        println("      " + Messages.get("export.target.options.console"));
        println("      " + Messages.get("export.target.output.file.console"));
        println("");
        println(Messages.get("global.options.console"));
        printOptions(getOptions());
        println("");
        println(Messages.get("export.target.type.list.console", getModeIndex()));

        Map<String, List<ExportItem>> map = new LinkedHashMap<>();
        // A LinkedHashMap keeps the order in which describeOptions adds entries, so the listing
        // prints in that order.
        describeOptions(probeData, map);
        ExportUsage.print(map);

        terminate(0);
    }

    protected List<ViewKey> parseExportTargets(LinkedList<String> arguments) {
        List<ViewKey> targets = new ArrayList<>();
        // Each target takes a type, options read by parseOptions and an output file, so two such
        // groups of arguments give two ViewKeys in order.
        while (!arguments.isEmpty()) {
            String type = arguments.removeFirst().trim();

            // Returns null when the list runs out after a type or after its options, so a target
            // without an output file is rejected.
            if (!checkArgumentPresent(arguments)) {
                return null;
            }

            Properties properties = parseOptions(arguments);

            if (!checkArgumentPresent(arguments)) {
                return null;
            }

            String outputFileStr = arguments.removeFirst().trim();
            File outputFile = new File(outputFileStr);
            // A relative path resolves against outputDir when given: with outputdir /tmp, "a.csv"
            // becomes /tmp/a.csv; absolute paths are kept, and without outputDir getCanonicalFile
            // resolves against the working directory.
            if (!outputFile.isAbsolute() && outputDir != null) {
                outputFile = new File(outputDir, outputFileStr);
            }

            try {
                outputFile = outputFile.getCanonicalFile();
            } catch (IOException e) {
                printError(Messages.get("output.file.0.no.valid.path.console", outputFile));
                // With ignoreErrors the bad target is skipped and the rest are still parsed;
                // otherwise the process terminates with status 1.
                if (ignoreErrors) {
                    continue;
                } else {
                    terminate(1);
                }
            }

            ViewKey viewKey = new ViewKey(type, properties, outputFile);
            targets.add(viewKey);
        }

        return targets;
    }

    private boolean checkArgumentPresent(LinkedList<String> arguments) {
        if (arguments.isEmpty()) {
            printError(Messages.get("invalid.parameter.for.export.command.console") + " " + Messages.get("export.target.type.usage.console", getModeIndex()));
            return false;
        }

        return true;
    }

    protected boolean validateOptions(List<ExportItem> exportItems, Properties options) {
        // propertyNames includes names from the properties' defaults; the first unknown name
        // prints an error and stops the check.
        Enumeration names = options.propertyNames();
        while (names.hasMoreElements()) {
            if (!validateOption(exportItems, (String) names.nextElement())) {
                return false;
            }
        }

        return true;
    }

    private boolean validateOption(List<ExportItem> exportItems, String name) {
        for (ExportItem item : exportItems) {
            if (item.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }

        printError(Messages.get("option.0.invalid.console", name));
        return false;
    }


    /**
     * A registered handler replaces process termination. Without one, the exit status is 1 only
     * when the system property zendeno.failOnExit is "true".
     */
    protected final void exit() {
        if (exitHandler != null) {
            exitHandler.run();
        } else {
            terminate(Boolean.getBoolean("zendeno.failOnExit") ? 1 : 0);
        }
    }

    public static void setExitHandler(ExitHandler exitHandler) {
        // Applies to every later exit call on any instance; null restores normal termination.
        ExportCommand.exitHandler = exitHandler;
    }
}
