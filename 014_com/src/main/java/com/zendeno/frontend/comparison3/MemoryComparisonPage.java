/*
 * Extends the telemetry comparison for heap statistics with a memory type step, and gathers the
 * names of committed heap and non-heap memory pools across snapshots. reset gives both name lists
 * a fresh start. analyzeSnapshot runs per snapshot and narrows the lists to names present in every
 * snapshot analyzed so far. finish then hands the final lists to the memory type step on the Swing
 * event thread. The memory type step is created in addSteps, which ComparisonPage.createSteps
 * calls; the other overrides here rely on that field being set.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.ProbeType;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.storage.telemetry.TelemetryRegistry.TelemetryInfo;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison.model.Comparison;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.telemetry.MemoryComparison;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Extension of {@link TelemetryComparisonPage} that adds the option to select the compared memory type.
 */
public class MemoryComparisonPage extends TelemetryComparisonPage {
	
	private MemoryTypePage memoryTypePanel;
	/** memory pools recorded in all snapshots */
	private LinkedList<String> heapCommittedNames;
	private LinkedList<String> nonHeapCommittedNames;

	public MemoryComparisonPage(VmTelemetryComparison owner) {
		super(owner, ComparisonType.HEAP_STATISTICS);
	}
	
	@Override
	public void onFinish() {
		super.onFinish();

		// When no analysis is needed, the pool lists are cleared, so the step shows only the
		// placeholder and a later pool check box click asks for analysis again.
		if (!needsAnalysis()) {
			memoryTypePanel.setPoolNames((LinkedList<String>) null, (LinkedList<String>) null);
		}
	}

	@Override
	protected void addCliOptions(List<CliOption> options) {
		super.addCliOptions(options);
		
		memoryTypePanel.addCliOptions(options);
	}
	
	@Override
	public boolean applySettings(Properties props, ExportFormat format) {
		return super.applySettings(props, format) &&
		 memoryTypePanel.applySettings(props, format);
	}	
	
	@Override
	public boolean needsAnalysis() {
		// Analysis is also needed whenever the active memory type has its special pool check box
		// ticked, because pool names come only from analyzed snapshots.
		return super.needsAnalysis() || memoryTypePanel.hasSelectedPool();
	}
	
	@Override
	public void reset() {
		super.reset();
		heapCommittedNames = new LinkedList<String>();
		nonHeapCommittedNames = new LinkedList<String>();
	}

	@Override
	public void analyzeSnapshot(int index, SnapshotData snapshotData) throws SnapshotException {
		super.analyzeSnapshot(index, snapshotData);

		// Index 0 seeds the lists; every later snapshot can only remove names.
		collectCommittedNames(snapshotData, index == 0);
	}

	@Override
	public void finish() throws SnapshotException {
		super.finish();

		// Deferred to the event thread because the lists end up in Swing combo boxes.
		SwingUtilities.invokeLater(
			() -> memoryTypePanel.setPoolNames(heapCommittedNames, nonHeapCommittedNames));
	}

	@Override
	protected void addToComparisonInfo(ComparisonInfo info) {
		super.addToComparisonInfo(info);

		memoryTypePanel.addToComparisonInfo(info);
	}

	@Override
	protected Comparison createComparison(ComparisonInfo comparisonInfo) {
		return new MemoryComparison(comparisonInfo, getComparisonContext());
	}

	/**
	 * Each of the two probe types fills its own list, so heap and non-heap names never mix.
	 */
	private void collectCommittedNames(SnapshotData snapshotData, boolean first) {
		collectNames(snapshotData, ProbeType.MEMORY_HEAP_COMMITED, heapCommittedNames, first);
		collectNames(snapshotData, ProbeType.MEMORY_NON_HEAP_COMMITED, nonHeapCommittedNames, first);
	}
	
	private void collectNames(SnapshotData snapshotData, ProbeType probeType, LinkedList<String> names, boolean first) {
		LinkedList<String> newNames = new LinkedList<String>();
		
		List<TelemetryInfo> telemetryInfos = snapshotData.getTelemetryInfos();
		if (telemetryInfos != null) {
			for (TelemetryInfo telemetryInfo : telemetryInfos) {
				if (telemetryInfo.getTelemetryType() == probeType) {
					newNames.add(telemetryInfo.getTelemetryName());
				}
			}
		}
		
		if (first) {
			names.addAll(newNames);
		}
		else {
			// Intersection step: if the first snapshot has pools A, B, C and the second has B, C,
			// D, the list becomes B, C, and D is never added.
			names.removeIf(name -> !newNames.contains(name));
		}
	}
	
	@Override
	protected void addSteps(List<ComparisonWizardStep> steps) {
		memoryTypePanel = new MemoryTypePage(this);
		steps.add(memoryTypePanel);
	}
}
