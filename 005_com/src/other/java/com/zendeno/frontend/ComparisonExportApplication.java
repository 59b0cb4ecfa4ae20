/*
 * Command-line export of snapshot comparisons. Snapshot files come from a comma-separated argument
 * and, optionally, from a list file, and are loaded into a ComparisonFrame. Each export target
 * names a comparison whose result is written to the target's output file. addComparison appends
 * comparisons to the current command instance. registerExportTargets maps each comparison's header
 * text to its option list, and findComparison looks targets up by that same text. Each target goes
 * through the wizard, the file check, exporter creation, option checks and the export in that
 * order, with events pumped between steps. On failure the target is skipped when errors are
 * ignored; otherwise the process exits with -1.
 */
package com.zendeno.frontend;

import com.welneria.framework.listener.ListUtil;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.cli.CliOption;
import com.zendeno.core.snapshot2.SnapshotException;
import com.zendeno.frontend.agent.FileHelper;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.CompareException;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.menu.display.ExportTarget2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ComparisonExportApplication extends AbstractExportCommand {

    /**
     * sortbytime=true, in any case, sorts the active view by time before any target is exported.
     */
    private static final String SORT_BY_TIME_KEY = "sortbytime";

    /**
     * Names a text file with one snapshot path per line; lines that are blank after trimming are
     * skipped.
     */
    private static final String LIST_FILE_KEY = "listfile";

    private List<File> snapshotFiles = new ArrayList<File>();

    /**
     * Filled through addComparison and searched by header text in findComparison and
     * registerExportTargets.
     */
    private List<ComparisonController> comparisons = new ArrayList<ComparisonController>();

    public ComparisonExportApplication() {
        getCliOptions().add(new CliOption(SORT_BY_TIME_KEY, "false|true", FrontendMessages.getMessage("sort.by.time.help.console")));
        getCliOptions().add(new CliOption(LIST_FILE_KEY, "<filename>", FrontendMessages.getMessage("list.file.help.console")));
    }

    @Override
    protected void handleArgument(LinkedList<String> args) {
        // An argument starting with - is left in the list and not read as snapshot names.
        if (args.get(0).startsWith("-")) return;

        List<String> snapshotFileNames = new ArrayList<String>();
        // Example: the argument one,two adds the files one and two, in that order.
        ListUtil.splitInto(snapshotFileNames, args.removeFirst(), ",");

        for (String snapshotFileName : snapshotFileNames) {
            snapshotFiles.add(toFile(snapshotFileName));
        }
    }

    @Override
    protected void execute() {
        String listFileName = getProperties().getProperty(LIST_FILE_KEY, null);
        if (listFileName != null) {
            // If readLines returns null, no files are added from the list file.
            LinkedList<String> files = FileHelper.readLines(new File(listFileName), null);
            if (files != null) {
                for (String fileName : files) {
                    if (fileName.trim().length() > 0) {
                        snapshotFiles.add(toFile(fileName));
                    }
                }
            }
        }
        // The argument and the list file together must yield at least one snapshot, or the process
        // exits with -1.
        if (snapshotFiles.isEmpty()) {
            printMessage(FrontendMessages.getMessage("no.snapshot.files.specified.console"));
            exit(-1);
        }

        ComparisonFrame window = FrontendApplication.getInstance().createStartupWindow();

        for (File snapshotFile : snapshotFiles) {
            window.addSnapshot(snapshotFile);
        }

        // Pending events are pumped after the snapshots are added and again after sorting, so each
        // step's effect is in place before the next one reads the window.
        pumpEvents();
        
        if (getProperties().getProperty(SORT_BY_TIME_KEY, "false").toLowerCase().equals("true")) {
            window.getContentPanel().getActiveView().sortByTime();
        }
        
        pumpEvents();

        boolean ignoreErrors = isIgnoreErrors();

        for (ExportTarget target : getExportTargets()) {
            String targetName = target.getName();

            printMessage(FrontendMessages.getMessage("exporting.comparison.0.to.1.console", targetName, target.getOutputFile()));

            ComparisonController comparisonController = findComparison(targetName);
            // An unknown comparison name exits with -1 even when errors are ignored.
            if (comparisonController == null) {
                printMessage(FrontendMessages.getMessage("comparison.name.0.not.available.console", new Object[] { targetName }));
                exit(-1);
            }

            ComparisonWizard comparisonWizard = comparisonController.getWizard();
            comparisonWizard.startComparison(comparisonController);

            comparisonController.disposeSteps();
            // The comparison must accept the full snapshot file list before anything is exported
            // for this target.
            boolean fileComparison = comparisonController.acceptFiles(snapshotFiles);
            if (!fileComparison) {
                if (ignoreErrors) {
                    continue;
                }
                else {
                    exit(-1);
                }
            }

            ExportTarget2 exportTarget = target.createExporter();
            if (exportTarget == null) {
                if (ignoreErrors) {
                    continue;
                }
                else {
                    exit(-1);
                }
            }

            AbstractComparisonView comparisonView = exportComparison(comparisonController, target, exportTarget);

            if (comparisonView == null) {
                if (ignoreErrors) {
                    continue;
                }
                else {
                    exit(-1);
                }
            }

            pumpEvents();

            boolean propertiesValid = comparisonView.getContent().applyProperties(target.getOptions(), exportTarget.getFormat());
            if (!propertiesValid) {
                if (ignoreErrors) {
                    continue;
                }
                else {
                    exit(-1);
                }
            }

            pumpEvents();

            // A null result from exportTo counts as failure. With errors ignored, the view is
            // still added to the window below and the loop goes on.
            boolean exportSuccessful = comparisonView.getContent().exportTo(exportTarget) != null;
            if (!exportSuccessful) {
                printMessage(FrontendMessages.getMessage("export.failed.console"));
                if (ignoreErrors) {
                } else {
                    exit(-1);
                }
            }

            window.getViews().addView(comparisonView);

            pumpEvents();
        }

        printLine("");
        printLine(FrontendMessages.getMessage("export.successful.console"));
        finish();
    }

    /**
     * Returns the comparison view to export, or null in four cases. The target options may fail
     * validation against the comparison's types, or checkProperties may reject them for the export
     * format. The wizard may not reach its dialogCompleted step, or showing the comparison may
     * throw. The second case prints a failure message, and the last prints the exception's
     * message.
     */
    public AbstractComparisonView exportComparison(ComparisonController comparisonController, ExportTarget target, ExportTarget2 exportTarget) {

        if (!validateOptions(comparisonController.getComparisonTypes(), target.getOptions())) return null;

        if (!comparisonController.checkProperties(target.getOptions(), exportTarget.getFormat())) {
            printMessage(FrontendMessages.getMessage("export.failed.console"));
            return null;
        }

        ComparisonWizard wizard = comparisonController.getWizard();
        // The wizard is reset and sent to chooseComparison; the comparison is shown only if
        // dialogCompleted is then marked done.
        wizard.reset();
        wizard.goToStep("chooseComparison");
        if (!wizard.isStepDone("dialogCompleted")) {
            return null;
        }

        try {
            return wizard.showComparison(comparisonController);
        }
        catch (SnapshotException e) {
            printMessage(e.getMessage());
            return null;
        }
        catch (CompareException e) {
            printMessage(e.getMessage());
            return null;
        }

    }

    @Override
    protected void printGlobalUsage() {
        printLine(FrontendMessages.getMessage("jpcompare.usage"));
    }

    /**
     * Linear search: the first comparison whose header text equals the name is returned, and
     * comparisons with a null header never match.
     */
    private ComparisonController findComparison(String comparisonName) {
        for (ComparisonController comparison : comparisons) {
            String headerText = comparison.getHeaderText();
            if (headerText != null && headerText.equals(comparisonName)) {
                return comparison;
            }
        }
        return null;
    }

    public static void addComparison(ComparisonController comparison) {
        ((ComparisonExportApplication) getCurrent()).comparisons.add(comparison);
    }

    @Override
    protected ExportMode getTargetType() {
        return ExportMode.COMPARISON;
    }
    
    @Override
    protected ActiveViewHolder createExporter() {
        return new ComparisonFrame();
    }

    @Override
    protected void registerExportTargets(ActiveViewHolder holder, Map<String, List<CliOption>> map) {
        for (ComparisonController comparison : comparisons) {
            addComparisonOptions(comparison, map);
        }
    }
    
    private void addComparisonOptions(ComparisonController comparison, Map<String, List<CliOption>> map) {
        String headerText = comparison.getHeaderText();
        // Comparisons without header text are not offered as targets. A repeated header replaces
        // the earlier entry, because map.put overwrites.
        if (headerText == null) return;
        
        map.put(headerText, comparison.getComparisonTypes());
    }
    
    @Override
    protected boolean requiresSnapshotFiles() {
        // Snapshot files are gathered by this class itself, in handleArgument and execute.
        return false;
    }
    
    public static void main(String[] args) {
        InstallerUtil.setStartupVmParameters();
        run(new ComparisonExportApplication(), args);
    }

}
