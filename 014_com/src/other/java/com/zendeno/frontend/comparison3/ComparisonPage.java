/*
 * Base for comparison runners that select a value mode and a set of measurements, and that may
 * need every snapshot analyzed first. createSteps adds subclass steps first, then a value mode
 * panel and the measurement page. The CLI, settings and comparison info calls then delegate to
 * those two in that order. In this class, analysis is needed only for bookmark values:
 * analyzeSnapshot keeps the root call tree nodes whose names occur in every snapshot, and finish
 * passes them to the value mode panel on the event thread.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.metrics.ComparisonType;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.comparison2.ComparisonRunner;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;
import com.zendeno.frontend.comparison.model.ComparisonInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Base class for pages in this wizard that actually do a comparison between snapshots.
 */
public abstract class ComparisonPage extends ComparisonRunner {
	
	private ComparisonType statistics;
	private ValueModePanel valueModePanel;
	private MeasurementSelectionPage measurementPage;
	private LinkedList<CallTreeNode> nodes;
	
	protected ComparisonPage(ComparisonWizard owner, ComparisonType statistics) {
		super(owner);
		this.statistics = statistics;
	}
	
	/**
	 * Creates the wizard page that is used for selecting the measurements that should be compared.
	 */
	protected abstract MeasurementSelectionPage createMeasurementPage();
	
	/**
	 * Returns the compared telemetry type.
	 */
	public ComparisonType getStatistics() {
		return statistics;
	}
	
	@Override
	public String getTitle() {
		return statistics.getName() + " comparison";
	}

	@Override
	public String getDescription() {
		return statistics.getDescription();
	}
	
	@Override
	public void onFinish() {
		// Clears the bookmark choices when no analysis will run, so no nodes from an earlier
		// analysis remain selectable.
		if (!needsAnalysis()) {
			valueModePanel.setSnapshots((LinkedList<CallTreeNode>)null);			
		}
	}

	@Override
	protected void addCliOptions(List<CliOption> options) {
		super.addCliOptions(options);
		
		valueModePanel.addCliOptions(options);
		measurementPage.addCliOptions(options);
	}

	@Override
	public boolean applySettings (Properties props, ExportFormat format) {
		// Short-circuits, so a failing step stops the later ones from applying their options.
		return super.applySettings(props, format) &&
			valueModePanel.applySettings(props) &&
			measurementPage.applySettings(props);
				
	}
	
	@Override
	public boolean needsAnalysis() {
		// Only bookmark values depend on snapshot contents; current and maximum values give false
		// here.
		return valueModePanel.getValueType() == ComparedValueType.BOOKMARK;
	}
	
	@Override
	public void reset() {
		super.reset();
		
		// Setting nodes to null makes the next analyzed snapshot seed the list again in
		// collectNodes.
		nodes = null;
	}
	
	@Override
	public void analyzeSnapshot(int index, SnapshotData snapshotData) throws SnapshotException {
		collectNodes(snapshotData);
	}
	
	@Override
	public void finish() throws SnapshotException {
		super.finish();
		
		SwingUtilities.invokeLater(
			() -> valueModePanel.setSnapshots(nodes));
	}
	
	@Override
	protected void addToComparisonInfo(ComparisonInfo info) {
		super.addToComparisonInfo(info);
		
		valueModePanel.addToComparisonInfo(info);
		measurementPage.addToComparisonInfo(info);
	}
	
	private void collectNodes(SnapshotData snapshotData) {
		List<CallTreeNode> newNodes = snapshotData.getCallTree().getRoots();
	
		// The first snapshot seeds the list, skipping roots whose name repeats; later snapshots
		// remove roots whose name is missing there. For example, roots A, B followed by A, C leave
		// just A.
		if (nodes == null) {
			nodes = new LinkedList<CallTreeNode>();
			for (CallTreeNode node : newNodes) {
				if (!containsNode(node, nodes)) {
					nodes.add(node);
				}
			}
		}
		else {
			nodes.removeIf(node -> !containsNode(node, newNodes));
		}
	}
	
	/**
	 * Matches by name rather than equals, so nodes from different snapshots that share a name
	 * count as one.
	 */
	private boolean containsNode(CallTreeNode node, List<CallTreeNode> list) {
		for (CallTreeNode n : list) {
			if (n.getName().equals(node.getName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void createSteps(List<ComparisonWizardStep> steps) {
		super.createSteps(steps);
		
		// Subclass steps go before the value mode and measurement steps; MemoryComparisonPage
		// creates its memory type panel in this hook.
		addSteps(steps);
		
		valueModePanel = new ValueModePanel(this);
		measurementPage = createMeasurementPage();
		
		steps.add(valueModePanel);
		steps.add(measurementPage);
	}
	
	/**
	 * Hook for subclasses adding additional steps.
	 */
	protected void addSteps(List<ComparisonWizardStep> steps) {
	}
	
	@Override
	public int getFlags() {
		return 0x10 | super.getFlags();
	}
}
