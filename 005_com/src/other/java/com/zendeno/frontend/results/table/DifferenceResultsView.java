/*
 * Comparison results view that keeps a thread selection in step with the comparison entries,
 * rebuilding it from the entries each time updateData runs, after the parent's update.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.comparison.difference.DifferenceCalculation;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.view.model.ThreadSelection;

import java.util.Map;

public abstract class DifferenceResultsView extends ComparisonResultsView {

	private ThreadSelection threadSelection = new ThreadSelection();

	public DifferenceResultsView(ComparisonData data, ComparisonFrame parent) {
		super(data, parent);
	}

	@Override
	public void updateData() {
		super.updateData();

		Map<String, ComparisonEntry> entries = getData().getEntries();
		threadSelection.initSelections(entries);
	}

	public ThreadSelection getThreadSelection() {
		return threadSelection;
	}

	@Override
	public int getFlags() {
		// Adds bits 1 and 2 to whatever flags the parent reports.
		return super.getFlags() | 1 | 2;
	}

	@Override
	protected boolean isAverageTimes() {
		// True only when the stored difference calculation entry is AVERAGE_TIMES.
		ComparisonEntry entry = getData().getEntries().get("differenceCalculation");
		return entry.getEntryValue() == DifferenceCalculation.AVERAGE_TIMES;
	}

	@Override
	public boolean isRunningOnly() {
		ThreadSelection selection = getThreadSelection();
		// Delegates to the thread selection, passing the view's running-only mode for it to apply.
		return selection.isRunningOnly(isRunningOnlyMode());
	}

}
