package com.zendeno.frontend;

import com.welneria.framework.util.Identifiers;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.core.deobfuscation.ObfuscationSettings;
import com.zendeno.core.obfuscator.Obfuscator;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.SnapshotFile;
import com.zendeno.frontend.comparison.setup.ComparisonDialog;
import com.zendeno.frontend.comparison.setup.ComparisonType;
import com.zendeno.frontend.comparison.view.ComparisonException;
import com.zendeno.frontend.comparison.view.ComparisonPanel;
import com.zendeno.frontend.context.ProfileContext;
import com.zendeno.frontend.context.export.ExportTarget;
import com.zendeno.frontend.util.LineReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComparisonExportApplication extends FrontendCliApplication {
    private static final String OPT_SORT_BY_TIME = "sortbytime";
    private static final String OPT_LIST_FILE = "listfile";
    /**
     * Matches exactly three colon-free parts, such as a.jps:proguard:map.txt. A spec with any
     * other number of colons does not match and is used whole as the file name.
     */
    private static final Pattern SNAPSHOT_SPEC_PATTERN = Pattern.compile("([^:]+):([^:]+):([^:]+)");
    private List<SnapshotFile> snapshotFiles = new ArrayList<>();
    /**
     * Filled only through registerComparison; findComparisonByName and addComparisonOptions read
     * it.
     */
    private List<ComparisonType> comparisons = new ArrayList<>();

    public ComparisonExportApplication() {
        getOptions().add(new CliOption(OPT_SORT_BY_TIME, "false|true", FrontendMessages.get("sort.by.time.help.console")));
        getOptions().add(new CliOption(OPT_LIST_FILE, "<filename>", FrontendMessages.get("list.file.help.console")));
    }

    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        launch(new ComparisonExportApplication(), args);
    }

    @Override
    protected void execute() {
        // The list file holds one snapshot spec per line, and blank lines are skipped. Its entries
        // are appended after those from the command line, and a null result from LineReader adds
        // nothing.
        String listFile = getOptionValues().getProperty(OPT_LIST_FILE, null);
        if (listFile != null) {
            LinkedList<String> result = LineReader.readLines(new File(listFile), null);
            if (result != null) {
                for (String nextLine : result) {
                    if (!nextLine.trim().isEmpty()) {
                        snapshotFiles.add(parseSnapshotSpec(nextLine));
                    }
                }
            }
        }

        // If neither source supplied a snapshot, the tool stops with -1 before any window is
        // created.
        if (snapshotFiles.isEmpty()) {
            printMessage(FrontendMessages.get("no.snapshot.files.specified.console"));
            exit(-1);
        }

        ComparisonWindow comparisonWindow = FrontendApplication.getInstance().createComparisonWindow();

        for (SnapshotFile nextSnapshot : snapshotFiles) {
            comparisonWindow.getSnapshotChooser().getModel().add(nextSnapshot);
        }

        waitForIdle();

        // Sorting is off unless sortbytime is true (ignoring case), and it runs only after every
        // snapshot has been added to the chooser model.
        String sortByTimeValue = getOptionValues().getProperty(OPT_SORT_BY_TIME, "false");
        if (sortByTimeValue.equalsIgnoreCase("true")) {
            comparisonWindow.getSnapshotChooser().getModel().sortByTime();
        }

        waitForIdle();

        // With continue-on-error a failing spec is skipped and the loop moves on; otherwise the
        // first failure exits with -1.
        boolean exportAll = isContinueOnError();

        for (ComparisonExportSpec spec : getExportSpecs()) {
            String name = spec.getName();
            printMessage(FrontendMessages.get("exporting.comparison.0.to.1.console", name, spec.getOutputPath()));
            ComparisonType nextComparison = findComparisonByName(name);
            // An unknown comparison name exits even when continue-on-error is set.
            if (nextComparison == null) {
                printMessage(FrontendMessages.get("comparison.name.0.not.available.console", name));
                exit(-1);
            }
            // For every spec the comparison is bound to its dialog and reset, then offered the
            // plain files of all snapshots in list order.
            nextComparison.getDialog().setComparisonType(nextComparison);
            nextComparison.reset();
            if (!nextComparison.acceptSnapshotFiles(snapshotFiles.stream().map(SnapshotFile::getFile).toList())) {
                if (!exportAll) {
                    exit(-1);
                } else {
                    continue;
                }
            }
            ExportTarget target = spec.getExportTarget();
            if (target == null) {
                if (!exportAll) {
                    exit(-1);
                } else {
                    continue;
                }
            }
            ComparisonPanel comparison = exportComparison(nextComparison, spec, target);
            if (comparison == null) {
                if (!exportAll) {
                    exit(-1);
                } else {
                    continue;
                }
            }
            waitForIdle();
            File f = spec.getOutputFile();
            if (!comparison.getExporter().prepareExport(f, target.getFormat())) {
                if (!exportAll) {
                    exit(-1);
                } else {
                    continue;
                }
            }

            waitForIdle();

            // A null export result is reported. With continue-on-error the tab is still closed and
            // the loop carries on.
            if (comparison.getExporter().export(target) == null) {
                printMessage(FrontendMessages.get("export.failed.console"));
                if (!exportAll) {
                    exit(-1);
                }
            }

            // Each spec's panel is closed before the next spec is handled.
            comparisonWindow.getComparisonTabs().close(comparison);

            waitForIdle();
        }

        println("");
        println(FrontendMessages.get("export.successful.console"));

        finish();
    }

    private SnapshotFile parseSnapshotSpec(String spec) {
        ObfuscationSettings newObfuscationSettings = null;
        String filename = spec;
        Matcher matcher = SNAPSHOT_SPEC_PATTERN.matcher(spec);
        if (matcher.matches()) {
            filename = matcher.group(1);
            String obfuscatorName = matcher.group(2);
            Obfuscator obfuscator = Obfuscator.forName(obfuscatorName);
            if (obfuscator == null) {
                printMessage(FrontendMessages.get("no.obfuscator.with.name.0.console", obfuscatorName));
                exit(-1);
            }
            File mappingFile = toFile(matcher.group(3));
            newObfuscationSettings = new ObfuscationSettings(obfuscator, mappingFile);
        }
        return new SnapshotFile(toSnapshotFile(filename), newObfuscationSettings);
    }

    /**
     * Returns null at the first step that fails: the option check, prepareExport, a dialog not
     * marked complete after chooseComparison, or an exception while creating the comparison. The
     * caller treats null as a failure of this spec.
     */
    public ComparisonPanel exportComparison(ComparisonType comp, ComparisonExportSpec spec, ExportTarget target) {
        if (!checkOptions(comp.getOptions(), spec.getOutputFile()))
            return null;

        if (!comp.prepareExport(spec.getOutputFile(), target.getFormat())) {
            printMessage(FrontendMessages.get("export.failed.console"));
            return null;
        }

        ComparisonDialog myComparisonDialog = comp.getDialog();
        myComparisonDialog.prepare();
        myComparisonDialog.performAction("chooseComparison");
        if (!myComparisonDialog.isFlagSet("dialogCompleted"))
            return null;

        try {
            return myComparisonDialog.createComparison(comp);
        } catch (SnapshotException | ComparisonException e) {
            printMessage(e.getMessage());
            return null;
        }
    }

    private ComparisonType findComparisonByName(String name) {
        for (ComparisonType comparison : comparisons) {
            if (comparison.getName().equals(name)) {
                return comparison;
            }
        }
        return null;
    }

    /**
     * getInstance must return an instance of this class, or the cast throws ClassCastException.
     */
    public static void registerComparison(ComparisonType comp) {
        ((ComparisonExportApplication) getInstance()).comparisons.add(comp);
    }

    @Override
    protected void handleExtraArguments(LinkedList<String> opts) {
        // An argument starting with - is left for option parsing. Otherwise the first argument is
        // consumed and split on commas into snapshot specs.
        if (opts.getFirst().startsWith("-"))
            return;

        List<String> result = new ArrayList<>();
        Identifiers.split(result, opts.removeFirst(), ",");
        for (String nextSpec: result) {
            snapshotFiles.add(parseSnapshotSpec(nextSpec));
        }
    }

    @Override
    protected LinkedList<String> parseArguments(String[] args) throws IOException {
        LinkedList<String> opts = super.parseArguments(args);
        Obfuscator obfuscator = getObfuscator();
        if (obfuscator != Obfuscator.NONE) {
            ObfuscationSettings s = new ObfuscationSettings(obfuscator, getMappingFile());
            for (SnapshotFile snapshot: snapshotFiles) {
                if (snapshot.getObfuscationSettings() == null) {
                    snapshot.setObfuscationSettings(s);
                }
            }
        }
        return opts;
    }

    @Override
    protected void printSpecificUsage() {
        super.printSpecificUsage();
        println(FrontendMessages.getPattern("snapshot.file.specific.obfuscation.console", "\n" +
                "Each file name can include obfuscation options if provided in the format\n\n" +
                "< file name>:<obfuscator>:<mapping file>\n\n" +
                "where <obfuscator> and <mapping file> correspond the to the global options\n" +
                "{0} and {1}.\n").format("-obfuscator", "-mappingfile"));
    }

    @Override
    protected void printUsageHeader() {
        println(FrontendMessages.get("jpcompare.usage"));
    }

    @Override
    protected FrontendCliApplication.Mode getMode() {
        return FrontendCliApplication.Mode.COMPARISON;
    }

    @Override
    protected ProfileContext createDocument() {
        return new ComparisonWindow();
    }

    @Override
    protected void addComparisonOptions(ProfileContext context, Map<String, List<CliOption>> optionStore) {
        // Options are stored under each comparison's name. A comparison without a name is skipped,
        // and when a name repeats, the last one put wins.
        for (ComparisonType nextComparison: comparisons) {
            putComparisonOptions(nextComparison, optionStore);
        }
    }

    private void putComparisonOptions(ComparisonType comp, Map<String, List<CliOption>> optionStore) {
        String compName = comp.getName();
        if (compName == null)
            return;
        optionStore.put(compName, comp.getOptions());
    }
}
