/*
 * Extends a memory comparison with two wizard steps, a thread selection and an options panel,
 * placed after the steps the superclass and addExtraPanels add. When each snapshot loads, its
 * threads are collected into the thread selection. The recording type of the first snapshot is
 * kept in mode, so that loading the second snapshot can put the options panel into sampling mode.
 * configureComparison, addCliOptions and checkProperties call the superclass first, then the
 * thread selection, then the options panel. populateSteps creates both fields, so it must run
 * before any of those methods. Subclasses supply the options panel through createOptions.
 */
package com.zendeno.frontend.comparison.difference;

import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.MemoryComparison;
import com.zendeno.frontend.d.b.thread.ThreadCellRenderer;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.settings3.ExportFormat;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractComparison extends MemoryComparison
{
	public static final String FIRST_THREAD_SELECTION = "firstThreadSelection";
	public static final String SECOND_THREAD_SELECTION = "secondThreadSelection";

	private ThreadSelection threadSelection;
	private ComparisonOptionsPanel options;
	private MethodCallRecordingType mode;

	protected AbstractComparison(ComparisonWizard wizard)
	{
		super(wizard);
	}

	@Override
	protected void populateSteps(List<ComparisonStep> steps)
	{
		// The order decides the step order: superclass steps first, then any extra panels, then
		// thread selection and options last.
		super.populateSteps(steps);

		addExtraPanels(steps);

		threadSelection = new ThreadSelection(this, false);
		options = createOptions();

		steps.add(threadSelection);
		steps.add(options);
	}

	protected void addExtraPanels(List<ComparisonStep> steps)
	{
	}

	@Override
	protected void configureComparison(ComparisonData data)
	{
		super.configureComparison(data);

		// In incremental mode only one entry is stored, under FIRST_THREAD_SELECTION, with a
		// generic label and the name "threadSelection". Otherwise both snapshots get their own
		// labelled entry.
		boolean incremental = threadSelection.isIncremental();
		addThreadSelectionEntry(data, FIRST_THREAD_SELECTION,
			(com.zendeno.frontend.ui.display.thread.ThreadSelection)threadSelection.getFirstValue(),
			incremental ? FrontendMessages.getMessage("thread.selection.parameter.label") :
				SnapshotMessages.getString("thread.selection.snapshot.1.parameter.label"),
			incremental ? "threadSelection" :
				"firstThreadSelection");
		if (!incremental)
		{
			addThreadSelectionEntry(data, SECOND_THREAD_SELECTION,
				(com.zendeno.frontend.ui.display.thread.ThreadSelection)threadSelection.getSecondValue(),
				SnapshotMessages.getString("thread.selection.snapshot.2.parameter.label"),
				"secondThreadSelection");
		}

		options.configureComparison(data);
	}

	@Override
	public int getFlags()
	{
		// ORs in 2 and keeps every superclass bit; for example, superclass flags of 1 give 3.
		return 2 | super.getFlags();
	}

	@Override
	protected void addCliOptions(List<CliOption> options)
	{
		super.addCliOptions(options);
		threadSelection.addCliOptions(options);
		this.options.addCliOptions(options);
	}

	@Override
	public boolean checkProperties(Properties properties, ExportFormat type)
	{
		// Short-circuits, so once a check fails the later ones never run and their properties are
		// left unapplied.
		return super.checkProperties(properties, type) && threadSelection.checkProperties(properties) &&
			options.checkProperties(properties, type);
	}

	private void addThreadSelectionEntry(ComparisonData data, String key,
		com.zendeno.frontend.ui.display.thread.ThreadSelection value, String label, String name)
	{
		// The entry's icon comes from the selected value, which is all threads, a group or a
		// single thread.
		data.getEntries().put(key, new ComparisonEntry(label, name, value, null,
			ThreadCellRenderer.getIcon(value.getValue())));
	}

	protected abstract ComparisonOptionsPanel createOptions();

	@Override
	public boolean isReady()
	{
		return true;
	}

	@Override
	protected void loadFirstSnapshot(Snapshot snapshot)
	{
		super.loadFirstSnapshot(snapshot);
		threadSelection.setFirstThreads(collectThreads(snapshot));
		// Must be set before loadSecondSnapshot runs, which compares it with the second snapshot's
		// recording type.
		mode = snapshot.getMetadata();
	}

	@Override
	protected void loadSecondSnapshot(Snapshot snapshot)
	{
		// If mode is still null, the != test is true and sampling mode is switched on. For
		// example, first INSTRUMENTATION and second not INSTRUMENTATION also gives true.
		super.loadSecondSnapshot(snapshot);
		threadSelection.setSecondThreads(collectThreads(snapshot));

		// Average times are only offered when both snapshots were recorded with instrumentation
		options.setSamplingMode(mode != MethodCallRecordingType.INSTRUMENTATION ||
			snapshot.getMetadata() != MethodCallRecordingType.INSTRUMENTATION);
	}

	private List<ThreadRecord> collectThreads(Snapshot snapshot)
	{
		// Threads keep the order in which the store yields its records.
		List<ThreadRecord> result = new LinkedList<>();

		// Threads are loaded into the snapshot first, and every store record is then cast to
		// ThreadRecord. A record of another type throws ClassCastException.
		snapshot.loadThreads();
		for (ObjectRecord record : snapshot.getStore().getRecords())
			result.add((ThreadRecord)record.getRecord());

		return result;
	}

	/**
	 * Hook read by ComparisonOptionsPanel to decide whether the thread status row is shown in
	 * incremental mode; this class always returns false.
	 */
	public boolean isSecondSelectionDisabled()
	{
		return false;
	}
}
