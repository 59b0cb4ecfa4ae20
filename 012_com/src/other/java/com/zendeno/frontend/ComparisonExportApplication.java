/*
 * Command line tool that loads a set of snapshot files into a comparison workspace and then
 * handles each requested export. For each one it finds the registered comparison type by
 * description, runs it through its wizard to build a tab, and writes that tab's view to the export
 * target. Snapshot paths come from comma-separated arguments and, optionally, from a list file.
 * Comparison types must be registered through addComparison after main has created the shared
 * instance. A failure ends the process with status -1 unless errors are ignored, in which case
 * most failing exports are skipped.
 */
package com.zendeno.frontend;

import com.app.core.Grammar;
import com.zendeno.core.export.ExportException;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.config.integration.IntegrationFiles;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.detail.NameHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Command line application for exporting comparisons.
 *
 */
public class ComparisonExportApplication extends CommandLineApplication
{
	/**
	 * Option names read back from the parsed properties in run.
	 */
	private static final String SORT_BY_TIME_OPTION = "sortbytime";
	private static final String LIST_FILE_OPTION = "listfile";
	/**
	 * Set by main and used by addComparison, so registering before main runs throws a
	 * NullPointerException.
	 */
	private static ComparisonExportApplication instance;

	private List<File> snapshotFiles = new ArrayList();
	private List<ComparisonType> comparisons = new ArrayList();

	public static void main(String[] args) {
		instance = new ComparisonExportApplication();
		// Arguments are parsed before run so that snapshot files and properties are in place; any
		// Throwable from run prints its trace and exits with -1.
		instance.parseArguments(args);
		try {
			instance.run();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(-1);
		}
	}

	public ComparisonExportApplication() {
		getOptions().add(new NameHolder(SORT_BY_TIME_OPTION, "false|true",
				"Sort the specified snapshot files by modification time. The default value is false."));
		getOptions().add(new NameHolder(LIST_FILE_OPTION, "[filename]",
				"Read a file that contains the paths of the snapshot files, one snapshot file per line."));
	}

	private void run() {
		// Lines of the list file are added after any files named on the command line, and blank or
		// whitespace-only lines are skipped.
		String listFile = getProperties().getProperty(LIST_FILE_OPTION, null);
		if (listFile != null) {
			List<String> list = IntegrationFiles.readLines(new File(listFile), null);
			Iterator it = list.iterator();
			while (it.hasNext()) {
				String path = (String) it.next();
				if (path.trim().length() > 0) {
					this.snapshotFiles.add(toFile(path));
				}
			}
		}
		// With no files from either source, for example when only options are given, the tool
		// prints an error and exits with -1.
		if (this.snapshotFiles.isEmpty()) {
			System.err.println("No snapshot files have been specified");
			System.exit(-1);
		}

		// Snapshots are added in the order collected, and the optional sort by time runs before
		// any export.
		ComparisonWindow window = FrontendApplication.getInstance().startWorkspaceOnly();
		Iterator it = this.snapshotFiles.iterator();
		while (it.hasNext()) {
			File f = (File) it.next();
			window.addSnapshot(f);
		}
		String sortbyTime = getProperties().getProperty(SORT_BY_TIME_OPTION, "false");
		// The test is case-insensitive, so TRUE or True also enable sorting; any other value
		// leaves the order unchanged.
		if (sortbyTime.toLowerCase().equals("true")) {
			window.getCenterPanel().getSorter().sortByTime();
		}

		flushOutput();
		boolean ignoreErrors = isIgnoreErrors();
		it = getExports().iterator();
		while (it.hasNext()) {
			ExportEntry entry = (ExportEntry) it.next();

			String name = entry.getComparisonName();
			System.out.println(new StringBuffer().append("Exporting comparison ").append(name).append(" to ")
					.append(entry.getOutputPath()).toString());

			// An unknown comparison name is fatal even when errors are ignored.
			ComparisonType comparison = findComparison(name);
			if (comparison == null) {
				System.err.println(new StringBuffer().append("The comparison name \"").append(name)
						.append("\" is not available.").toString());
				System.exit(-1);
			}

			// The comparison type is selected in its wizard and its steps refreshed before the
			// snapshots are validated against it.
			ComparisonWizard wizard = comparison.getWizard();
			wizard.selectComparisonType(comparison);

			comparison.refreshSteps();
			if (!comparison.validateSnapshots(this.snapshotFiles)) {
				// Each of the following failures either skips to the next export entry when errors
				// are ignored, or exits with -1.
				if (ignoreErrors) {
					continue;
				}
				System.exit(-1);
			}

			ExportRequest request = entry.getRequest();
			if (request == null) {
				if (ignoreErrors) {
					continue;
				}
				System.exit(-1);
			}
			ComparisonTab tab = exportComparison(comparison, entry, request);
			if (tab == null) {
				if (ignoreErrors) {
					continue;
				}
				System.exit(-1);
			}
			flushOutput();

			if (!tab.getListView().exportView(entry.getTitle(), request.getFormat())) {
				if (ignoreErrors) {
					continue;
				}
				System.exit(-1);
			}
			flushOutput();

			// A null result counts as a failed write; with errors ignored, the loop goes on and
			// the tab is still added to the model below.
			if (tab.getListView().writeExport(request) == null) {
				System.err.println("Export failed.");
				if (!ignoreErrors) {
					System.exit(-1);
				}
			}

			window.getModel().addTab(tab);
			flushOutput();
		}

		// Printed once the loop finishes, including when some entries were skipped.
		System.out.println();
		System.out.println("Export completed successfully.");

		finish();
	}

	/**
	 * 
	 * @param comparison the comparison type
	 * @param entry the export entry
	 * @param request the export request
	 * @return the comparison tab to be exported
	 */
	public ComparisonTab exportComparison(ComparisonType comparison, ExportEntry entry,
			ExportRequest request) {
		// Returns null in four cases: the result named by the title is not available, the title
		// and format are not compatible (a message is printed), the wizard cannot reach the
		// dialogCompleted phase, or createTab throws an ExportException (its message is printed).
		if (!checkResultAvailable(comparison.getResults(), entry.getTitle())) {
			return null;
		}
		if (!comparison.isCompatible(entry.getTitle(), request.getFormat())) {
			System.err.println("Export failed.");
			return null;
		}

		ComparisonWizard wizard = comparison.getWizard();
		// The wizard is reset to the chooseComparison phase before it is asked whether it can
		// reach the completed phase.
		wizard.clearActivePage();
		wizard.selectPhase("chooseComparison");

		if (!wizard.canGoTo("dialogCompleted")) {
			return null;
		}
		try {
			return wizard.createTab(comparison);
		} catch (ExportException e) {
			System.err.println(e.getMessage());
		}
		return null;
	}

	private ComparisonType findComparison(String name) {
		// Returns the first type whose description equals the name exactly, case included; types
		// with a null description never match.
		Iterator it = this.comparisons.iterator();
		while (it.hasNext()) {
			ComparisonType type = (ComparisonType) it.next();
			String description = type.getDescription();
			if (description != null && description.equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param anApplication the comparison type to register
	 */
	public static void addComparison(ComparisonType anApplication) {
		instance.comparisons.add(anApplication);
	}

	/**
	 * 
	 * @param argQueue the remaining command line arguments
	 */
	protected void parseArgument(LinkedList<String> argQueue) {
		// Peeks at the head without removing it, so an option leaves the queue unchanged here; the
		// queue must not be empty, or get throws.
		String arg = (String) argQueue.get(0);
		if (arg.startsWith("-")) {
			return;
		}

		List snapshotArg = new ArrayList();
		// Consumes the argument and splits it on commas, so a.jps,b.jps adds two files in that
		// order.
		Grammar.splitInto(snapshotArg, (String) argQueue.removeFirst(), ",");

		Iterator it = snapshotArg.iterator();
		while (it.hasNext()) {
			String path = (String) it.next();
			this.snapshotFiles.add(toFile(path));
		}
	}

	protected void printUsage() {
		System.out.println("Usage: jpcompare \"snapshot file\"[,\"snapshot file\",...] [global options]");
	}

	protected String getCommandName() {
		return "comparison";
	}

	protected GraphModel createExporter() {
		return new ComparisonWindow();
	}

	protected void doExport(GraphModel anObject) {
		// Prints every registered comparison in registration order.
		Iterator it = this.comparisons.iterator();
		while (it.hasNext()) {
			ComparisonType type = (ComparisonType) it.next();
			printComparison(type);
		}
	}

	private void printComparison(ComparisonType type) {
		// Types without a description are left out of the listing, and the options block appears
		// only when getResults is not null.
		String description = type.getDescription();
		if (description == null) {
			return;
		}
		System.out.println(new StringBuffer().append("* ").append(description).toString());
		List options = type.getResults();
		if (options != null) {
			System.out.println("  options: ");
			CommandLineApplication.printOptions(options);
			System.out.println();
		}
	}
}
