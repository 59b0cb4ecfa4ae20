/*
 * Command-line export of snapshot comparisons. It collects snapshots, loads them into a
 * ComparisonFrame and, for each requested export item, runs the matching ComparisonSession through
 * its controller and writes the result. Snapshots come from the comma-separated first leftover
 * argument and from an optional list file, and each entry may carry its own mapping settings.
 * Sessions add themselves through the static registerSession, which is how findSession and
 * registerOptions see them. When isIgnoreErrors is true a failing export item is skipped;
 * otherwise the process exits with -1.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.StringUtil;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.core.obfuscation.Obfuscator;
import com.zendeno.core.mapping.ObfuscatorMapping;
import com.zendeno.core.heapdump.HeapDumpException;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison2.ComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonSnapshot;
import com.zendeno.frontend.comparison2.export.ComparisonExportException;
import com.zendeno.frontend.comparison2.export.ComparisonExporter;
import com.zendeno.frontend.comparison2.session.ComparisonController;
import com.zendeno.frontend.comparison2.session.ComparisonSession;
import com.zendeno.frontend.tools.FileLineReader;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.windows.FrontendWindow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComparisonExportApplication extends ExportCommandApplication {

    private static final String SORT_BY_TIME_OPTION = "sortbytime";

    private static final String LIST_FILE_OPTION = "listfile";

    private static final Pattern SNAPSHOT_SPEC_PATTERN = Pattern.compile("([^:]+):([^:]+):([^:]+)");

    private List<ComparisonSnapshot> snapshots;

    /**
     * Filled only by registerSession and looked up by name for each export item.
     */
    private List<ComparisonSession> comparisonSessions;

    public ComparisonExportApplication() {
        snapshots = new ArrayList<>();
        comparisonSessions = new ArrayList<>();
        getCommands().add(
                new CliOption(SORT_BY_TIME_OPTION, "false|true", Messages.get("sort.by.time.help.console")));
        getCommands().add(new CliOption(LIST_FILE_OPTION, "<filename>", Messages.get("list.file.help.console")));
    }

    @Override
    protected void execute() {
        String listFile = getOptions().getProperty(LIST_FILE_OPTION, null);
        if (listFile != null) {
            // Blank lines are skipped and every other line is parsed like a command-line entry; a
            // null result from the reader adds nothing.
            LinkedList<String> listFileLines = FileLineReader.readLines(new File(listFile), null);
            if (listFileLines != null) {
                for (String line : listFileLines) {
                    if (!(line.trim().isEmpty())) {
                        snapshots.add(parseSnapshotSpec(line));
                    }
                }
            }
        }
        // Snapshots from both sources count. With none, the process stops with -1 regardless of
        // isIgnoreErrors.
        if (snapshots.isEmpty()) {
            showFailure(Messages.get("no.snapshot.files.specified.console"));
            exit(-1);
        }

        ComparisonFrame model = FrontendApplication.getInstance().getComparisonFrame();

        for (ComparisonSnapshot snapshot : snapshots) {
            model.getResultsPanel().getSnapshotTable().addSnapshot(snapshot);
        }

        syncEventQueue();

        // Only the text true, ignoring case, enables sorting; the default is false.
        boolean sortByTime = getOptions().getProperty(SORT_BY_TIME_OPTION, "false").equalsIgnoreCase("true");
        if (sortByTime) {
            model.getResultsPanel().getSnapshotTable().sortByTime();
        }

        syncEventQueue();

        // Holds isIgnoreErrors: when true each failing step below skips to the next item,
        // otherwise the process exits with -1.
        boolean failOnError = isIgnoreErrors();

        for (ExportItem exportItem : getExportItems()) {
            String name = exportItem.getName();

            console.setStatusMessage(Messages.get("exporting.comparison.0.to.1.console", name, exportItem.getOutput()));

            ComparisonSession comparisonSession = findSession(name);
            // An unknown session name always ends the process, whatever isIgnoreErrors says.
            if (comparisonSession == null) {
                showFailure(Messages.get("comparison.name.0.not.available.console", name));
                exit(-1);
            }

            ComparisonController controller = comparisonSession.getController();

            // The session is selected and prepared before its snapshots are loaded and its options
            // applied.
            controller.select(comparisonSession);
            comparisonSession.prepare();

            // Loads the files of all snapshots in the order they were parsed into the list.
            if (!comparisonSession.loadSnapshots(snapshots.stream().map(ComparisonSnapshot::getFile).toList())) {
                if (failOnError) {
                    continue;
                } else {
                    exit(-1);
                }
            }

            ExportTarget target = exportItem.getTarget();
            if (target == null) {
                if (failOnError) {
                    continue;
                } else {
                    exit(-1);
                }
            }

            ComparisonExporter exporter = exportComparison(comparisonSession, exportItem, target);

            if (exporter == null) {
                if (failOnError) {
                    continue;
                } else {
                    exit(-1);
                }
            }

            syncEventQueue();

            if (!exporter.getExportHandler().applyOptions(exportItem.getExportOptions(), target.getFormat())) {
                if (failOnError) {
                    continue;
                } else {
                    exit(-1);
                }
            }

            syncEventQueue();

            if (exporter.getExportHandler().export(target) == null) {
                showFailure(Messages.get("export.failed.console"));
                if (!failOnError) {
                    exit(-1);
                }
            } else {
                printLine(Messages.get("exported.comparison.0.to.1.console", name, exportItem.getOutput()));
            }

            // Reached after a failed export when errors are ignored, so the exporter is released
            // for every item that got this far.
            model.getModel().release(exporter);

            syncEventQueue();
        }

        printLine("");
        printSuccess(Messages.get("export.successful.console"));

        complete();
    }

    /**
     * Without a match the whole spec is the file name and the mapping stays null. parseArguments
     * gives snapshots with a null mapping the global mapping when one is set.
     */
    private ComparisonSnapshot parseSnapshotSpec(String spec) {
        ObfuscatorMapping mapping = null;
        String name;

        Matcher matcher = SNAPSHOT_SPEC_PATTERN.matcher(spec);
        if (matcher.matches()) {
            name = matcher.group(1);
            String obfuscatorName = matcher.group(2);
            Obfuscator obfuscator = Obfuscator.lookup(obfuscatorName);
            // An unknown name ends the process with -1.
            if (obfuscator == null) {
                showFailure(Messages.get("no.obfuscator.with.name.0.console", obfuscatorName));
                exit(-1);
            }
            File mappingFile = resolveMappingFile(matcher.group(3));
            mapping = new ObfuscatorMapping(obfuscator, mappingFile);
        } else {
            name = spec;
        }
        return new ComparisonSnapshot(resolveSnapshotFile(name), mapping);
    }

    /**
     * Reports and returns null on any failure, so the caller only checks for null. Failures are a
     * failed option check, failed option application, the controller not reaching dialogCompleted,
     * or an exception while creating the exporter.
     */
    public ComparisonExporter exportComparison(ComparisonSession comparisonSession, ExportItem item, ExportTarget target) {
        if (!checkOptions(comparisonSession.getCliOptions(), item.getExportOptions())) return null;

        if (!comparisonSession.applyOptions(item.getExportOptions(), target.getFormat())) {
            showFailure(Messages.get("export.failed.console"));
            return null;
        }

        ComparisonController controller = comparisonSession.getController();

        // The controller is reset and driven from chooseComparison; an exporter is created only if
        // dialogCompleted is reached afterwards.
        controller.reset();
        controller.goTo("chooseComparison");
        if (!controller.hasReached("dialogCompleted")) {
            return null;
        }

        try {
            return controller.createExporter(comparisonSession);
        } catch (HeapDumpException | ComparisonExportException e) {
            showFailure(e.getMessage());
            return null;
        }
    }

    private ComparisonSession findSession(String name) {
        for (ComparisonSession comparisonSession : comparisonSessions) {
            if (comparisonSession.getName().equals(name)) return comparisonSession;
        }
        return null;
    }

    /**
     * Casts the running application, so it must only be called while a ComparisonExportApplication
     * is running.
     */
    public static void registerSession(ComparisonSession session) {
        ComparisonExportApplication application = (ComparisonExportApplication) getApplication();
        application.comparisonSessions.add(session);
    }

    @Override
    protected void processLeftovers(LinkedList<String> leftoverArgs) {
        // A first leftover starting with - is left alone. Otherwise it is removed and split at
        // commas, e.g. a.bin,b.bin:n:m.txt gives two snapshots, the second with its own mapping.
        // At least one leftover is needed, since getFirst throws NoSuchElementException on an
        // empty list.
        if (leftoverArgs.getFirst().startsWith("-")) return;

        List<String> snapshotFilesList = new ArrayList<>();
        StringUtil.split(snapshotFilesList, leftoverArgs.removeFirst(), ",");

        for (String s : snapshotFilesList) {
            snapshots.add(parseSnapshotSpec(s));
        }
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        LinkedList<String> leftoverArgs = super.parseArguments(args);

        Obfuscator obfuscator = getObfuscator();
        if (obfuscator != Obfuscator.NONE) {
            ObfuscatorMapping defaultMapping = new ObfuscatorMapping(obfuscator, getMappingFile());
            for (ComparisonSnapshot snapshot : snapshots) {
                if (snapshot.getMapping() == null) {
                    snapshot.setMapping(defaultMapping);
                }
            }
        }

        return leftoverArgs;
    }

    @Override
    protected void printObfuscatorOptions() {
        super.printObfuscatorOptions();
        // Message key with fallback text whose {0} and {1} are filled with the global option
        // names.
        printLine(Messages.getFormat("snapshot.file.specific.obfuscation.console", "\n" +
                "Each file name can include obfuscation options if provided in the format\n\n" +
                "< file name>:<obfuscator>:<mapping file>\n\n" +
                "where <obfuscator> and <mapping file> correspond the to the global options\n" +
                "{0} and {1}.\n").format("-obfuscator", "-mappingfile"));
    }

    @Override
    protected void printSynopsis() {
        printLine(Messages.get("jpcompare.usage"));
    }

    @Override
    protected FrontendWindow createModel() {
        return new ComparisonFrame();
    }

    @Override
    protected ExportKind getExportKind() {
        return ExportKind.COMPARISON;
    }

    @Override
    protected void registerOptions(FrontendWindow exportableModel, Map<String, List<CliOption>> registeredOptions) {
        for (ComparisonSession comparisonSession : comparisonSessions) {
            registerSessionOptions(comparisonSession, registeredOptions);
        }
    }

    private void registerSessionOptions(ComparisonSession session, Map<String, List<CliOption>> registeredOptions) {
        String name = session.getName();
        // Sessions without a name register no options.
        if (name == null) return;

        registeredOptions.put(name, session.getCliOptions());
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new ComparisonExportApplication(), args);
    }
}
