/*
 * Runs comparison exports from the command line. Snapshot files come from a leading
 * comma-separated argument and an optional list file, and are loaded into a comparison frame. Each
 * requested export entry is then matched by id to a registered Comparison, driven through its
 * wizard, and written by the resulting panel. Comparisons add themselves through the static
 * register method, which goes through the single instance created in main. A failing entry ends
 * the process with status -1 unless errors are ignored; in that case only that entry is skipped.
 */
package com.zendeno.frontend;

import com.zendeno.core.error.ComparisonException;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;
import com.zendeno.frontend.io.SnapshotListReader;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.common.ExportContext;
import com.zendeno.frontend.window.common.Option;
import com.sylanex.base.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ComparisonExportApplication extends ExportApplication {
	/**
	 * Assigned in main before the command line is parsed, because register dereferences it and
	 * would throw a NullPointerException before that.
	 */
	private static ComparisonExportApplication instance;

	private static final String SORT_BY_TIME_OPTION="sortbytime";
	private static final String LIST_FILE_OPTION = "listfile";
	/**
	 * Filled first by parseFiles from the command line, then by runExport from the list file.
	 */
	private List<File> snapshotFiles=new ArrayList<File>();
	private List<Comparison> comparisons=new ArrayList<Comparison>();

	public static void main(String[] args) {
		instance = new ComparisonExportApplication();
		try {
			instance.parseCommandLine(args);
			instance.runExport();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	public ComparisonExportApplication() {
		getOptions().add(new Option(SORT_BY_TIME_OPTION, "false|true", "Sort the specified snapshot files by modification time. The default value is false."));
        getOptions().add(new Option(LIST_FILE_OPTION, "[filename]", 
    			"Read a file that contains the paths of the snapshot files, one snapshot file per line."));
	}

	private void runExport() {
    	
		// Blank or whitespace-only lines are skipped. Every other line must name an existing
		// snapshot with a supported extension, or checkSnapshotFile exits.
		String fileList = getProperties().getProperty(LIST_FILE_OPTION, null);
		if (fileList != null) {
			List<String> lines = SnapshotListReader.readLines(new File(fileList), null);
			for (String line : lines) {
				if (line.trim().length() > 0) {
					snapshotFiles.add(checkSnapshotFile(line));
				}
			}
		}
		if (snapshotFiles.isEmpty()) {
			System.err.println("No snapshot files have been specified");
			System.exit(-1);
		}

		SnapshotComparisonFrame frame = FrontendApplication.getInstance().startSnapshotViewer();
		for (File file : snapshotFiles) {
			frame.addSnapshot(file);
		}
		// The comparison is case-insensitive, so "TRUE" also sorts; any other value, or no option,
		// keeps the given order.
		if (getProperties().getProperty(SORT_BY_TIME_OPTION, "false").toLowerCase().equals("true")) {
			frame.getComparisonView().getSnapshotList().sortByTime();
		}
		flushEventQueue();

		boolean ignoreErrors = isIgnoreErrors();
		for (ExportEntry export : getExports()) {
			String comparisonId = export.getComparisonName();
			System.out.println("Exporting comparison "+comparisonId+" to "+export.getOutputFile());
			// Lookup uses the exact, case-sensitive id. An unknown id always ends the process,
			// even when errors are ignored.
			Comparison comparison = findComparison(comparisonId);
			if (comparison == null) {
				System.err.println("The comparison name \""+comparisonId+"\" is not available.");
				System.exit(-1);
			}
			// Each check below follows the same rule: exit with -1, or skip just this entry when
			// errors are ignored.
			comparison.getWizard().selectComparison(comparison);
			comparison.refreshPages();
			if (!comparison.acceptsFiles(snapshotFiles)) {
				if (!ignoreErrors) {
					System.exit(-1);
				}
				else {
					continue;
				}
			}
			ExportContext context = export.getContext();
			if (context == null) {
				if (!ignoreErrors) {
					System.exit(-1);
				}
				else {
					continue;
				}
			}
			ComparisonPanel panel = exportComparison(comparison, export, context);
			if (panel == null) {
				if (!ignoreErrors) {
					System.exit(-1);
				}
				else {
					continue;
				}
			}
			flushEventQueue();

			if (!panel.getContentPanel().applyOptions(export.getProperties(), context.getName())) {
				if (!ignoreErrors) {
					System.exit(-1);
				}
				else {
					continue;
				}
			}
			flushEventQueue();
			// A null result prints an error. When errors are ignored, the loop still adds the
			// panel to the model below.
			List<File> exportedFiles = panel.getContentPanel().export(context);
			if (exportedFiles == null) {
				System.err.println("Export failed.");
				if (!ignoreErrors) {
					System.exit(-1);
				}
			}
			frame.getComparisonModel().add(panel);
			flushEventQueue();
		}
		System.out.println();
		System.out.println("Export completed successfully.");
		exitApplication();
	}

	/**
	 * Returns null when the options check fails, the properties are incompatible with the context,
	 * the wizard does not reach its completed step, or analysis throws (its message is printed).
	 * The wizard is reset and moved to the choice step first, so earlier entries leave no wizard
	 * state behind.
	 */
	public ComparisonPanel exportComparison(Comparison comparison, ExportEntry entry,
			ExportContext context) {
		if (checkOptions(comparison.getResults(), entry.getProperties())) {
			if (comparison.isCompatible(entry.getProperties(), context.getName())) {
				ComparisonWizard wizard = comparison.getWizard();
				wizard.reset();
				wizard.navigateTo("chooseComparison");
				if (!wizard.isStepCompleted("dialogCompleted")) {
					return null;
				}
				try {
					return wizard.analyzeComparison(comparison);
				} catch (ComparisonException e) {
					System.err.println(e.getMessage());
				}
			}
			else {
				System.err.println("Export failed.");
			}
		} 
		return null;
	}

	private Comparison findComparison(String name) {
		for (Comparison comparison : comparisons) {
			if (comparison.getId().equals(name)) {
				return comparison;
			}
		}

		return null;
	}
	/**
	 * Duplicates are not rejected; findComparison returns the first match.
	 */
	public static void register(Comparison instance) {
		ComparisonExportApplication.instance.comparisons.add(instance);
	}

    @Override
    protected void parseFiles(LinkedList<String> remainingArgs) {
        // A leading "-" means no files were given here, and the list is left for option parsing.
        // Otherwise an argument such as "a.jps,b.hprof" is removed and yields two checked files.
        if (remainingArgs.get(0).startsWith("-")) {
            return;
        }
        List<String> fileNames=new ArrayList<String>();
        TextUtil.splitInto(fileNames, remainingArgs.removeFirst(), ",");
        for (String fileName : fileNames) {
            snapshotFiles.add(checkSnapshotFile(fileName));
        }
    }

    @Override
    protected void printUsage2() {
        System.out.println("Usage: jpcompare \"snapshot file\"[,\"snapshot file\",...] [global options]");
    }
    
    @Override
    protected String getCommandTypeName() {
    	return "comparison";
    }

    @Override
    protected BaseWindow createOptions() {
        return new SnapshotComparisonFrame();
    }

    @Override
    protected void printExportOptions(BaseWindow frame) {
        for (Comparison comparison : comparisons) {
            printComparison(comparison);
        }
    }

    /**
     * Comparisons without an id are not printed. Those with results get an indented option listing
     * followed by a blank line.
     */
    private void printComparison(Comparison comparison) {
        String id = comparison.getId();
        if (id == null) {
            return;
        }
        System.out.println("* "+id);
        List<Option> results = comparison.getResults();
        if (results != null) {
            System.out.println("  options: ");
            printOptions(results);
            System.out.println();
        }
    }
}
