/*
 * Base for command-line export commands. The constructor adds four global options: output
 * directory, ignore errors, CSV separator and bitmap. parseArgs reads those options from the
 * parsed properties, writes the separator and bitmap choices into the global settings, and turns
 * the remaining arguments into ExportTarget entries. It then starts the frontend silently and
 * rejects unknown option names. Subclasses supply the target type, the exporter and the per-target
 * option lists used by printUsage. Calls to exit() go through a static ExitHandler when one is
 * installed.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.config.ConfigManager;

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

public abstract class AbstractExportCommand extends CommandBase {
    private static final String OUTPUT_DIR_OPTION = "outputdir";
    private static final String IGNORE_ERRORS_OPTION = "ignoreerrors";
    private static final String CSV_SEPARATOR_OPTION = "csvseparator";
    private static final String BITMAP_OPTION = "bitmap";

    public static void flushEventQueue() {
        // invokeAndWait with an empty task returns only after the event dispatch thread has run
        // everything queued before it. Any exception, such as an interrupt, is ignored.
        try {
            SwingUtilities.invokeAndWait(() -> {
            });
        } catch (Exception e) {
            // ignore
        }
    }

    private List<ExportTarget> exportTargets;
    private boolean ignoreErrors = false;
    private File outputDirectory;
    /**
     * This handler is static, so one handler set through setExitHandler applies to every export
     * command.
     */
    private static AbstractExportCommand.ExitHandler exitHandler;

    protected AbstractExportCommand() {
        List<CliOption> options = getOptions();

        // Each help text gets the target type's ordinal as a message argument, through
        // getTargetTypeId.
        options.add(new CliOption(OUTPUT_DIR_OPTION, "<" + FrontendMessages.getMessage("output.directory.console") + ">", FrontendMessages.getMessage("output.dir.help.console", getTargetTypeId())));
        options.add(new CliOption(IGNORE_ERRORS_OPTION, "true|false", FrontendMessages.getMessage("ignore.errors.help.console", getTargetTypeId())));
        options.add(new CliOption(CSV_SEPARATOR_OPTION, "<" + FrontendMessages.getMessage("separator.character.console") + ">", FrontendMessages.getMessage("csv.separator.help.console")));
        options.add(new CliOption(BITMAP_OPTION, "false|true", FrontendMessages.getMessage("export.bitmap.console")));
    }

    protected abstract void printGlobalUsage();

    protected abstract ExportMode getTargetType();

    protected abstract ActiveViewHolder createExporter();

    protected abstract void registerExportTargets(ActiveViewHolder exporter, Map<String, List<CliOption>> exportTargetOptionsMap);

    public List<ExportTarget> getExportTargets() {
        return exportTargets;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    private int getTargetTypeId() {
        // VIEW gives 0 and COMPARISON gives 1. Reordering the ExportMode constants changes the
        // argument passed to every message that uses it.
        return getTargetType().ordinal();
    }

    @Override
    protected LinkedList<String> parseArgs(String[] args) throws IOException {
        LinkedList<String> unparsedArgs = super.parseArgs(args);

        String outputDirString = getProperties().getProperty(OUTPUT_DIR_OPTION, null);
        if (outputDirString != null) {
            outputDirectory = new File(outputDirString);
        }

        String ignoreErrorsString = getProperties().getProperty(IGNORE_ERRORS_OPTION, null);
        // Only "true", in any letter case, turns error skipping on. Any other value leaves it off.
        if (ignoreErrorsString != null && ignoreErrorsString.equalsIgnoreCase("true")) {
            ignoreErrors = true;
        }

        String csvSeparator = getProperties().getProperty(CSV_SEPARATOR_OPTION, null);
        if (csvSeparator != null) {
            // The separator must be exactly one character. For example, ";;" prints an error and
            // calls exit(1) before the settings are touched.
            if (csvSeparator.length() != 1) {
                printError(FrontendMessages.getMessage("cvs.separator.single.character.console"));
                exit(1);
            }

            ConfigManager.getInstance().getGlobalSettings().getExportOptions().setCsvSeparator(csvSeparator);
        }

        String b = getProperties().getProperty(BITMAP_OPTION, null);
        if (b != null) {
            // Unlike ignoreerrors, any value given here is applied. Anything other than "true"
            // disables bitmap export.
            boolean enabled = b.equalsIgnoreCase("true");
            ConfigManager.getInstance().getGlobalSettings().getExportSettings().setBitmapEnabled(enabled);
        }

        // This must come after the outputdir and ignoreerrors options are read, because
        // parseExportTargets uses outputDirectory to resolve relative paths and ignoreErrors to
        // skip bad ones.
        exportTargets = parseExportTargets(unparsedArgs);
        if (exportTargets == null) {
            exit(1);
        }

        FrontendApplication.startSilently();
        // Every property name must match a declared option, ignoring case. The first unknown name
        // prints an error and leads to exit(-1).
        if (!validateOptions(getOptions(), getProperties())) {
            exit(-1);
        }

        return unparsedArgs;
    }

    @Override
    protected void printUsage() {
        FrontendApplication.startSilently();
        // The exporter is created before the usage text is printed and is passed to
        // registerExportTargets, which fills the per-target option map that HelpPrinter prints.
        ActiveViewHolder viewHolder = createExporter();
        printGlobalUsage();

        String usagePart = FrontendMessages.getMessage("export.target.type.usage.console", getTargetTypeId());
        printLine("              " + usagePart);
        printLine("              " + usagePart + " ...");
        printLine("");
        printTargetSection();
        printLine("      " + FrontendMessages.getMessage("export.target.type.parameter.console", getTargetTypeId()));
        printLine("      " + FrontendMessages.getMessage("export.target.options.console"));
        printLine("      " + FrontendMessages.getMessage("export.target.output.file.console"));
        printLine("");
        printLine(FrontendMessages.getMessage("global.options.console"));

        printOptions(getOptions());

        printLine("");

        printLine(FrontendMessages.getMessage("export.target.type.list.console", getTargetTypeId()));
        Map<String, List<CliOption>> exportTargetsOptionsMap = new LinkedHashMap<>();
        registerExportTargets(viewHolder, exportTargetsOptionsMap);

        HelpPrinter.printHelp(exportTargetsOptionsMap);

        exit(0);
    }

    protected List<ExportTarget> parseExportTargets(LinkedList<String> args) {
        List<ExportTarget> exportTargets = new ArrayList<>();

        // Arguments are taken in groups: a target name, then the options read by parseProperties,
        // then an output path. If the name or the output path is missing, hasNextArgument prints
        // the usage error and the whole parse returns null.
        while (args.size() > 0) {
            String exportTarget = args.removeFirst().trim();
            if (!hasNextArgument(args)) {
                return null;
            }

            Properties properties = parseProperties(args);
            if (!hasNextArgument(args)) {
                return null;
            }

            String output = args.removeFirst().trim();

            File outputFile = new File(output);
            // A relative path is resolved against outputdir when that option is set. For example,
            // "out.html" with outputdir "/tmp" becomes "/tmp/out.html". Absolute paths are left
            // unchanged.
            if (!outputFile.isAbsolute() && outputDirectory != null) {
                outputFile = new File(outputDirectory, output);
            }

            try {
                outputFile = outputFile.getCanonicalFile();
            } catch (IOException e) {
                printError(FrontendMessages.getMessage("output.file.0.no.valid.path.console", outputFile));
                // With ignoreerrors set, a target whose path cannot be made canonical is skipped
                // and parsing goes on with the next group.
                if (ignoreErrors) {
                    continue;
                }
                exit(1);
            }
            exportTargets.add(new ExportTarget(exportTarget, properties, outputFile));
        }

        return exportTargets;
    }

    private boolean hasNextArgument(LinkedList<String> args) {
        if (args.size() == 0) {
            printError(FrontendMessages.getMessage("invalid.parameter.for.export.command.console") + " " + FrontendMessages.getMessage("export.target.type.usage.console", getTargetTypeId()));
            return false;
        }

        return true;
    }

    protected boolean validateOptions(List<CliOption> options, Properties properties) {
        // Validation stops at the first unknown name, so only that one name is reported.
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = (String) propertyNames.nextElement();
            if (!validateOption(options, name)) {
                return false;
            }
        }
        return true;
    }

    private boolean validateOption(List<CliOption> options, String name) {
        for (CliOption opt : options) {
            if (opt.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        printError(FrontendMessages.getMessage("option.0.invalid.console", name));
        return false;
    }

    protected final void exit() {
        // When a handler was installed through setExitHandler, only its onExit runs and exit(int)
        // is not called.
        if (exitHandler != null) {
            exitHandler.onExit();
        } else {
            // With no handler set, the exit status is 1 only when the system property
            // zendeno.failOnExit is "true".
            exit(Boolean.getBoolean("zendeno.failOnExit") ? 1 : 0);
        }
    }

    public static void setExitHandler(AbstractExportCommand.ExitHandler exitHandler) {
        AbstractExportCommand.exitHandler = exitHandler;
    }

    //-----------  Inner Classes  ----------
    public interface ExitHandler {
        void onExit();
    }

    public enum ExportMode {
        VIEW, COMPARISON
    }
}
