/*
 * Opens a set of snapshots in a comparison frame and exports named comparisons to output files
 * from the command line. Snapshot files come from a comma-separated first positional argument in
 * processArguments and from an optional list file read at the start of exportComparisons.
 * Comparisons become findable only through registerComparison on the single INSTANCE that main
 * creates. For each export request, the matching comparison is checked against the snapshots,
 * options and target, driven through its wizard to a result panel, written out and closed, with
 * waits for the event thread between steps. A failed check exits with status -1 unless
 * isIgnoreErrors() is true, in which case that request is skipped.
 */
package com.zendeno.frontend;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.welneria.framework.io.FileUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.window.BaseFrame;
import com.welneria.framework.platform.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ComparisonExportApplication extends ExportApplication {
    private static final String SORT_BY_TIME_KEY_ = "sortbytime";
    private static final String LIST_FILE_KEY = "listfile";

    /**
     * Assigned in main before parseArguments; registerComparison dereferences it, so comparisons
     * can be registered only after that point.
     */
    private static ComparisonExportApplication INSTANCE;

    public static void main(String[] args) {
        INSTANCE = new ComparisonExportApplication();

        try {
            INSTANCE.parseArguments(args);
            INSTANCE.exportComparisons();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    private List snapshotFiles = new ArrayList();
    /**
     * Filled only through registerComparison; searched by findComparison and listed by
     * printAvailableOptions.
     */
    private List comparisons = new ArrayList();

    public ComparisonExportApplication() {
        // boolean options
        getOptionList().add(new CliOption(SORT_BY_TIME_KEY_, "false|true", "Sort the specified snapshot files by modification time. The default value is false."));

        // string options
        getOptionList().add(new CliOption(LIST_FILE_KEY, "[filename]", "Read a file that contains the paths of the snapshot files, one snapshot file per line."));
    }

    private void exportComparisons() throws IOException {
        // check snapshot files
        String listFile = getOptions().getProperty(LIST_FILE_KEY, null);
        if (listFile != null) {
            // Lines that are empty or only whitespace are skipped. The others are passed untrimmed
            // to toSnapshotFile and appended after any files named on the command line.
            List files = FileUtils.readLines(new File(listFile));
            for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                String file = (String) iterator.next();
                if (file.trim().length() > 0) {
                    snapshotFiles.add(toSnapshotFile(file));
                }
            }
        }

        // Checked after both sources are merged, so either one alone is enough.
        if (snapshotFiles.isEmpty()) {
            System.err.println("No snapshot files have been specified");
            System.exit(-1);
        }

        // create the comparison frame
        SnapshotComparisonFrame frame = FrontendApplication.getInstance().createEventsSession();

        // open all snapshot files
        for (Iterator iterator = snapshotFiles.iterator(); iterator.hasNext();) {
            File snapshot = (File) iterator.next();
            frame.addSnapshot(snapshot);
        }

        // perform the sorting of the snapshots on the comparison model
        if (getOptions().getProperty(SORT_BY_TIME_KEY_, "false").toLowerCase().equals("true")) {
            // Reached when the sortbytime option equals "true" in any letter case; the default is
            // "false".
            frame.getSummaryView().getSnapshotList().sortByTime();
        }

        waitForEventThread();

        // Read once; at each failing check below, it decides between skipping to the next export
        // request and ending the process.
        final boolean forceOption = isIgnoreErrors();

        // export each comparison
        for (Iterator featureIterator = getExports().iterator(); featureIterator.hasNext();) {
            ExportRequest feature = (ExportRequest) featureIterator.next();
            String comparisonName = feature.getName();
            System.out.println("Exporting comparison " + comparisonName + " to " + feature.getOutputFile());

            Comparison comparison = findComparison(comparisonName);
            // An unknown comparison name ends the process even when errors are ignored.
            if (comparison == null) {
                System.err.println("The comparison name \"" + comparisonName + "\" is not available.");
                System.exit(-1);
            }

            // show the correct comparison panel
            comparison.getWizard().selectComparison(comparison);

            comparison.refreshPages();

            // check the snapshot files for this comparison
            if (!comparison.acceptSnapshots(snapshotFiles)) {
                if (forceOption) {
                    continue;
                }
                System.exit(-1);
            }

            // check that the export target is valid
            final ExportTarget target = feature.createWriter();
            if (target == null) {
                if (forceOption) {
                    continue;
                }
                System.exit(-1);
            }

            // export the comparison
            ComparisonPanel comparisonPanel = exportComparison(comparison, feature, target);
            if (comparisonPanel == null) {
                if (forceOption) {
                    continue;
                }
                System.exit(-1);
            }

            waitForEventThread();

            if (!comparisonPanel.getLoadedView().validateSettings(feature.getOptions(), target.getFormat())) {
                if (forceOption) {
                    continue;
                }
                System.exit(-1);
            }

            waitForEventThread();

            // check whether the export was successful
            if (comparisonPanel.getLoadedView().writeOutput(target) == null) {
                // Unlike the earlier checks, a failed write with errors ignored does not skip
                // ahead: the panel is still closed and the event thread awaited before the next
                // request.
                System.err.println("Export failed.");
                if (!forceOption) {
                    System.exit(-1);
                }
            }
            frame.getSnapshots().closeComparison(comparisonPanel);

            waitForEventThread();
        }

        System.out.println();
        System.out.println("Export completed successfully.");
        // Reached only if no check ended the process; with errors ignored, this message also
        // appears after skipped or failed exports.
        shutdown();
    }

    /**
     * Returns null at the first failing step, and the caller treats null as failure. The steps
     * are: the feature options check, the property check for the target format, the wizard
     * reaching "dialogCompleted", and openResult, whose SnapshotException message is printed. The
     * active panel is cleared and the wizard sent back to "chooseComparison" before advancing, so
     * each export starts from that phase whatever the previous export left.
     */
    public ComparisonPanel exportComparison(Comparison comparison, ExportRequest feature, ExportTarget target) {
        if (!checkOptions(comparison.getFeatures(), feature.getOptions())) {
            return null;
        }

        if (!comparison.checkProperties(feature.getOptions(), target.getFormat())) {
            System.err.println("Export failed.");
            return null;
        }

        ComparisonWizard wizard = comparison.getWizard();
        wizard.clearActivePanel();
        wizard.goToPhase("chooseComparison");

        if (!wizard.advanceTo("dialogCompleted")) {
            return null;
        }

        // then open the result
        try {
            return wizard.openResult(comparison);
        } catch (SnapshotException e) {
            System.err.println(e.getMessage());
            return null;
        }
    }

    /**
     * Linear search by exact, case-sensitive label equality; with duplicate labels the first
     * registered comparison wins, and null means no match.
     */
    private Comparison findComparison(String title) {
        for (Iterator iter = comparisons.iterator(); iter.hasNext();) {
            Comparison comparison = (Comparison) iter.next();
            if (comparison.getLabel().equals(title)) {
                return comparison;
            }
        }
        return null;
    }

    public static void registerComparison(Comparison comparison) {
        INSTANCE.comparisons.add(comparison);
    }

    /**
     * Only the first remaining argument is examined. If it starts with "-", it is left in the list
     * as an option. Otherwise it is removed and split on commas, so "a,b" adds two snapshot files.
     */
    @Override
    protected void processArguments(LinkedList remainingArgs) {
        // get snapshot files, if any
        String fileNames = (String) remainingArgs.get(0);
        if (fileNames.startsWith("-")) {
            return;
        }

        // remove from queue
        remainingArgs.removeFirst();

        // tokenize the snapshots
        List files = new ArrayList();
        StringUtils.tokenizeInto(files, fileNames, ",");
        for (Iterator iterator = files.iterator(); iterator.hasNext();) {
            String fileName = (String) iterator.next();
            snapshotFiles.add(toSnapshotFile(fileName));
        }
    }

    @Override
    protected void printFormatHelp() {
        System.out.println("Usage: jpcompare \"snapshot file\"[," +
                                                "\"snapshot file\",...] [global options]");
    }

    @Override
    protected String getKindName() {
        return "comparison";
    }

    @Override
    protected BaseFrame getAvailableOptions() {
        return new SnapshotComparisonFrame();
    }

    /**
     * The frame argument is not used; the listing comes from the registered comparisons.
     */
    @Override
    protected void printAvailableOptions(BaseFrame frame) {
        for (Iterator iterator = comparisons.iterator(); iterator.hasNext();) {
            Comparison comparison = (Comparison) iterator.next();
            printComparison(comparison);
        }
    }

    /**
     * Comparisons without a label print nothing, and the options block appears only when
     * getFeatures() returns a list.
     */
    private void printComparison(Comparison comparison) {
        String title = comparison.getLabel();
        if (title == null) {
            return;
        }

        System.out.println("* " + title);

        List features = comparison.getFeatures();
        if (features != null) {
            System.out.println("  options: ");
            printOptionList(features);
            System.out.println();
        }
    }
}
