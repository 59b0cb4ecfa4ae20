/*
 * Cell renderer for comparison trees. After normal call-tree rendering it installs a single shared
 * bar icon pointed at the node being painted, and it supplies legend entries for increases,
 * decreases and the count metric using the view's metric wording.
 */
package com.zendeno.frontend.treeview.payload;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.calltree.CallTreeCellRenderer;
import com.zendeno.frontend.calltree.DescriptionKeys;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;

import java.awt.Component;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class DiffTreeCellRenderer extends CallTreeCellRenderer {
	private DiffBarRenderer barRenderer;
	private AbstractDiffView view;

	public DiffTreeCellRenderer(AbstractDiffView view) {
		this.view = view;
		barRenderer = new DiffBarRenderer(view);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof DiffNode) {
			DiffNode node = (DiffNode) value;
			// The one bar renderer is reused for every cell, so the node must be set before each
			// use.
			barRenderer.setNode(node);
			setIcon(barRenderer);
		}

		return this;
	}

	@Override
	protected AggregationLevel getAggregationLevel() {
		return view.getAggregationLevel();
	}

	@Override
	protected boolean showPayloads() {
		return true;
	}

	@Override
	protected boolean showBridgeNodes() {
		// Bridge nodes follow the view's percentage display state.
		return view.isShowingPercentages();
	}

	@Override
	public void addBaseAnnotations(LegendSection section) {
	}

	@Override
	public void addChangeAnnotations(LegendSection section) {
		// HTML paragraph appended to both change entries.
		String paragraph = "<p>You can configure in the view settings whether differences are displayed as values or as percentages. The length of the bar will show the selected difference type.";
		section.addEntry(LegendEntry.ofIcon(DescriptionKeys.POSITIVE_ICON,
				"Positive change",
				"For the current node, the " + view.getMetricName() + " has <b>increased</b> from the first snapshot to the second snapshot." + paragraph));
		section.addEntry(LegendEntry.ofIcon(DescriptionKeys.NEGATIVE_ICON,
				"Negative change",
				"For the current node, the " + view.getMetricName() + " has <b>decreased</b> from the first snapshot to the second snapshot." + paragraph));
	}

	@Override
	public void addCountAnnotations(LegendSection section) {
		section.addEntry(LegendEntry.ofText(
				view.describeMetric(true),
				StringUtils.pluralize(view.describeMetric(false)),
				"The change in the number of " + view.describeMetric(false) + " from the first snapshot to the second snapshot."));
	}

	@Override
	public void highlightNodes(DefaultMutableTreeNode node, Set<Object> highlights) {
		super.highlightNodes(node, highlights);
		// Also passes the plural metric word, which buildText puts into node text, to
		// collectTextMatch.
		collectTextMatch(view.describeMetric(true), highlights);
	}
}
