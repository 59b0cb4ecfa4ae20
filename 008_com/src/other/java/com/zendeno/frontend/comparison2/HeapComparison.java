/*
 * Heap variant of the statistics comparison that adds a special-pool page. Besides bookmark
 * collection, each analyzed snapshot contributes the names of its heap-committed and
 * non-heap-committed telemetry entries; a name survives only if every snapshot has it, and after
 * the view update the two lists are passed to the pool page on the event thread. reset must run
 * before analysis because it creates the lists, and the pool page is made through the
 * addExtraComponents hook, so it exists before options or settings are forwarded.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.core.statistics.telemetry.StatisticsType;
import com.zendeno.core.model.TelemetryType;
import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.session.SnapshotSession;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.telemetry.HeapStatisticsComparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.window.export.ExportContext;
import com.zendeno.cli.CliOption;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Heap statistics comparison for the VM telemetry.
 */
public class HeapComparison extends StatisticsComparison
{

	private SpecialPoolComparison heapComponent;
	private LinkedList<String> committedHeapNames;
	private LinkedList<String> committedNonHeapNames;

	public HeapComparison(VmTelemetryComparison parent)
	{
		super(parent, StatisticsType.HEAP_STATISTICS);
	}

	@Override
	public void clearSelections()
	{
		super.clearSelections();
		// Same rule as for bookmarks: pool lists are dropped unless the comparison needs analysis.
		if (!requiresAnalysis())
            heapComponent.setPools(null, null);
	}

	@Override
	protected void addOptions(List<CliOption> options)
	{
		super.addOptions(options);
		heapComponent.addOptions(options);
	}

	@Override
	public boolean applyOptions(Properties settings, ExportContext.ExportSettings exportSettings)
	{
		return super.applyOptions(settings, exportSettings) && heapComponent.applyOptions(settings, exportSettings);
	}

	@Override
	public boolean requiresAnalysis()
	{
		// Analysis is needed if either the bookmark value type or the pool page asks for it.
		return super.requiresAnalysis() || heapComponent.requiresAnalysis();
	}

	@Override
	public void reset()
	{
		super.reset();
		// Fresh lists, because collectCommitted fills and filters them in place.
		committedHeapNames = new LinkedList<String>();
		committedNonHeapNames = new LinkedList<String>();
	}


	@Override
	public void analyzeSnapshot(int i, SnapshotSession snapshot)
			throws AnalysisException
	{
		super.analyzeSnapshot(i, snapshot);
		// Index 0 marks the first snapshot, which seeds the lists; later indexes only filter them,
		// so snapshot 0 must be analyzed first.
		collectCommittedNames(snapshot, i == 0);
	}

	@Override
	public void updateView() throws AnalysisException
	{
		super.updateView();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				// The live lists are passed, not copies, and are read when the queued task runs.
				heapComponent.setPools(committedHeapNames, committedNonHeapNames);
			}
		});
	}

	@Override
	protected void addSettings(ComparisonInfo settings)
	{
		super.addSettings(settings);
		heapComponent.addSettings(settings);
	}

	@Override
	protected ComparisonPanel createSettingsPage(ComparisonInfo settings)
	{
		return new HeapStatisticsComparison(settings, getSnapshots());
	}

	private void collectCommittedNames(SnapshotSession snapshot, boolean first)
	{
		collectCommitted(snapshot, TelemetryType.MEMORY_HEAP_COMMITED, committedHeapNames, first);
		collectCommitted(snapshot, TelemetryType.MEMORY_NON_HEAP_COMMITED, committedNonHeapNames, first);
	}

	/**
	 * Collects the names of the committed pools of the given type. The first snapshot
	 * fills the list, later snapshots only keep the names they also contain.
	 */
	private void collectCommitted(SnapshotSession snapshot, TelemetryType type, LinkedList<String> committedNames,
			boolean first)
	{
		LinkedList<String> committed = new LinkedList<String>();
		// With no entries, committed stays empty: a first snapshot then seeds nothing, and a later
		// one removes every name.
		List<?> telemetryEntries = snapshot.getTelemetryEntries();
		if (telemetryEntries != null)
		{
			for (Iterator<?> i = telemetryEntries.iterator(); i.hasNext();)
			{
				// Every entry is cast to a filter, so any other element type throws
				// ClassCastException.
				TelemetryResponse.TelemetryFilter filter = (TelemetryResponse.TelemetryFilter) i.next();
				if (filter.getType() == type)
				{
					committed.add(filter.getName());
				}
			}
		}
		// Example: the first snapshot has X and Y, the second has Y and Z; after both, the list
		// holds only Y.
		if (first)
		{
			committedNames.addAll(committed);
		}
		else
		{
			for (Iterator<String> i = committedNames.iterator(); i.hasNext();)
			{
				String name = (String) i.next();
				// Iterator removal keeps the walk valid while names are dropped.
				if (!committed.contains(name))
					i.remove();
			}
		}
	}

	@Override
	protected void addExtraComponents(List<ComparisonPage> components)
	{
		heapComponent = new SpecialPoolComparison(this);
		components.add(heapComponent);
	}

	@Override
	public int getFlags()
	{
		// Adds bit 0x10 to the superclass flags without clearing any.
		return 0x10 | super.getFlags();
	}
}
