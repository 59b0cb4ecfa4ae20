/*
 * Exports comparisons between several snapshots without user interaction. Snapshot files come from
 * the first positional argument (comma-separated, quoted tokens) and from an optional list file.
 * run opens all of them in one AnalysisHost and can sort them by modification time. For each
 * export job it looks up a comparison that registerComparison put in place, drives that
 * comparison's wizard to a result, configures and runs its exporter, and then closes the result.
 * In each failing step the job is skipped when errors are ignored; otherwise the process exits
 * with -1, and the GUI event queue is flushed between steps.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.StringUtils;
import com.zendeno.cli.CliOption;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.result.Comparison;
import com.zendeno.frontend.comparison.result.ComparisonException;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.fileio.ConfigFileHelper;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ExportTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ComparisonExportApplication extends ExportCommand {
    /**
     * acceptArguments fills this from the command line, and run then appends the entries of the
     * list file.
     */
    private List<File> snapshotFiles = new ArrayList<File>();
    /**
     * Filled through the static registerComparison and searched by description, both in
     * findComparison and when listing options.
     */
    private List<AbstractComparison> comparisons = new ArrayList<AbstractComparison>();
    private static final String SORT_BY_TIME_KEY = "sortbytime";
	private static final String LIST_FILE_KEY = "listfile";

    public ComparisonExportApplication() {
        getCliOptions().add(new CliOption(SORT_BY_TIME_KEY, "false|true",
                "Sort the specified snapshot files by modification time. The default value is false."));
		getCliOptions().add(new CliOption(LIST_FILE_KEY, "<filename>",
				"Read a file that contains the paths of the snapshot files, one snapshot file per line."));
    }

    @Override
    protected void run() {
		String listFileName = getProperties().getProperty(LIST_FILE_KEY, null);
		// Lines from the list file are added after the files named on the command line; blank
		// lines are skipped, and a null result from readLines adds nothing.
		if (listFileName != null) {
			File listFile = new File(listFileName);
			LinkedList<String> lines = ConfigFileHelper.readLines(listFile, null);
			if (lines != null) {
				for (String line : lines)
					if (line.trim().length() > 0)
						snapshotFiles.add(toFile(line));
			}
		}

		// Exit status -1 when neither source named a file.
		if (snapshotFiles.isEmpty()) {
			System.err.println("No snapshot files have been specified");
			System.exit(-1);
		}

        AnalysisHost host = FrontendApplication.getInstance().createStartupFrame();

        for (File file : snapshotFiles)
            host.openSnapshot(file);

        // Lets the opened snapshots settle on the event queue before the snapshot list is sorted.
        flushEventQueue();

        String sortOption = getProperties().getProperty(SORT_BY_TIME_KEY, "false");
        // Only the value "true", in any letter case, turns on sorting; the default "false" keeps
        // the order in which the files were given.
        if (sortOption.toLowerCase().equals("true")) {
            host.getContentPanel().getSnapshotList().sortByModificationTime();
        }
        flushEventQueue();

        boolean ignoreErrors = isIgnoreErrors();

        for (ExportJob job : getJobs()) {
            String comparisonName = job.getName();
            System.out.println("Exporting comparison " + comparisonName + " to " + job.getOutputFile());

            AbstractComparison comparison = findComparison(comparisonName);
            // An unknown comparison name ends the process even when errors are ignored.
            if (comparison == null) {
                System.err.println("The comparison name \"" + comparisonName + "\" is not available.");
                System.exit(-1);
            }
            ComparisonWizard wizard = comparison.getWizard();
            // The comparison is selected in its wizard and its steps are refreshed before the
            // files are checked against it.
            wizard.select(comparison);
            comparison.refreshSteps();
            if (!comparison.validateFiles(snapshotFiles)) {
                // Each check in this loop follows one rule: skip to the next job when errors are
                // ignored, otherwise exit with -1.
                if (ignoreErrors)
                    continue;
                else
                    System.exit(-1);
            }

            ExportTarget exportTarget = job.createExport();
            if (exportTarget == null) {
                if (ignoreErrors)
                    continue;
                else
                    System.exit(-1);
            }

            Comparison comparisonRoot = createComparison(comparison, job, exportTarget);
            if (comparisonRoot == null) {
                if (ignoreErrors)
                    continue;
                else
                    System.exit(-1);
            }
            flushEventQueue();

            boolean success = comparisonRoot.getExporter().configure(job.getOptions(), exportTarget.getFormat());
            if (!success) {
                if (ignoreErrors)
                    continue;
                else
                    System.exit(-1);
            }
            flushEventQueue();

            Object result = comparisonRoot.getExporter().export(exportTarget);
			// A null result means the export failed; with errors ignored the loop still goes on to
			// close the comparison below.
			if (result == null) {
				System.err.println("Export failed.");
				if (!ignoreErrors)
					System.exit(-1);
			}

            // Each comparison result is closed before the next job so that results do not pile up
            // in the host.
            host.getSnapshotManager().close(comparisonRoot);
            flushEventQueue();
        }

        System.out.println();
        System.out.println("Export completed successfully.");
        exit();
    }

    /**
     * Returns null when the job's options don't fit the comparison's steps, when the settings
     * can't be applied, when the wizard stops before "dialogCompleted", or when building the
     * result throws; in the last case the exception message is printed.
     */
    public Comparison createComparison(AbstractComparison comparison, ExportJob job, ExportTarget exportTarget) {
        // check that the given options are valid for this comparison
        if (!checkOptions(comparison.getStepList(), job.getOptions())) {
            return null;
        }

        if (!comparison.applySettings(job.getOptions(), exportTarget.getFormat())) {
            System.err.println("Export failed.");
            return null;
        }

        ComparisonWizard wizard = comparison.getWizard();
        // Resetting and showing "chooseComparison" makes runUntil start from the first step for
        // every job, even when an earlier job used the same wizard.
        wizard.reset();
        wizard.showStep("chooseComparison");
        if (wizard.runUntil("dialogCompleted")) {
            Comparison result = null;
            try {
                result = wizard.showResult(comparison);
            } catch (SnapshotException e) {
                System.err.println(e.getMessage());
                return null;
            } catch (ComparisonException e) {
				System.err.println(e.getMessage());
                return null;
            }
            return result;
        }
        return null;
    }

    private AbstractComparison findComparison(String name) {
        // Linear search by exact description; when two comparisons share a description, the first
        // one registered is returned.
        for (AbstractComparison comparison : comparisons)
            if (comparison.getDescription().equals(name))
                return comparison;
        return null;
    }

    public static void registerComparison(AbstractComparison comparison) {
        // Works only while a ComparisonExportApplication is the current application; any other
        // type makes the cast throw ClassCastException.
        ComparisonExportApplication app = (ComparisonExportApplication) getCurrentApplication();
        app.comparisons.add(comparison);
    }

    @Override
    protected void acceptArguments(LinkedList<String> args) {
        // Looks only at the first token: a leading "-" leaves it to option parsing, anything else
        // is removed and split at commas into snapshot files.
        String first = args.get(0);
        if (first.startsWith("-")) {
            // this is an option
        } else {
            List<String> snapshotFileNames = new ArrayList<String>();
            StringUtils.addQuotedTokens(snapshotFileNames, args.removeFirst(), ",");
            for (String snapshotFileString : snapshotFileNames)
                snapshotFiles.add(toFile(snapshotFileString));
        }
    }

    @Override
    protected void printUsageHeader() {
        System.out.println("Usage: jpcompare \"snapshot file\"[,\"snapshot file\",...] [global options]");
    }

    @Override
    protected String getCommandName() {
        return "comparison";
    }

    @Override
    protected ProfilerWindow getSnapshotSource() {
        return new AnalysisHost();
    }

    @Override
    protected void listOptions(ProfilerWindow sessionFrame, Map<String, List<CliOption>> optionArgs) {
        // Adds one map entry per comparison, keyed by its description and holding its step list.
        for (AbstractComparison comparison : comparisons)
            addOptions(comparison, optionArgs);
    }

    private void addOptions(AbstractComparison comparison, Map<String, List<CliOption>> optionArgs) {
        String comparisonName = comparison.getDescription();
        // Comparisons without a description get no entry.
        if (comparisonName == null)
            return;

        optionArgs.put(comparisonName, comparison.getStepList());
    }

    @Override
    protected boolean allowsEmptyInput() {
        return false;
    }

    public static void main(String[] args) {
        ComparisonExportApplication comparisonExportApplication = new ComparisonExportApplication();
        launch(comparisonExportApplication, args);
    }
}
