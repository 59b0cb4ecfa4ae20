/*
 * Header for the merged backtrace view that adds a summation mode selector offering TOTAL and
 * SELF. BacktraceTreeView reads the selection to resolve nodes and build requests; changing it
 * stores the choice in a static default and refreshes the owner. The title reports how many call
 * sites are merged, the description speaks of self time or self allocations depending on the row's
 * unit, and the selector is shown only for summary nodes without a label.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.EnumComboPanel;
import com.zendeno.core.tree.TreeSummarizer;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.SummationMode;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MergedBacktraceView extends CollapseOptionsPanel<TreeSummarizer.SummaryNode> {
	/**
	 * Static, so a mode picked in one view becomes the starting selection of every header created
	 * afterwards.
	 */
	private static SummationMode defaultSummationMode = SummationMode.TOTAL;

	private EnumComboPanel<SummationMode> summationModeSelector;

	public MergedBacktraceView(FrontendContext _frontend, CallTreeView _callTreeView, BacktraceTreeView _owner) {
		super(_frontend, _callTreeView, _owner);
	}

	@Override
	public void setNode(TreeNodeItem settings, TreeSummarizer.SummaryNode node, boolean runAsked) {
		super.setNode(settings, node, runAsked);
		// Labeled summary nodes hide the selector; refreshProgress then re-reads the description
		// for the new row.
		summationModeSelector.setVisible(node.getLabel() == null);
		refreshProgress();
	}

	@Override
	protected String getTitleText(TreeSummarizer.SummaryNode node) {
		return CommonMessages.getBoldArgumentsHtml("merged.backtraces.for.0.call.sites", Integer.valueOf(node.getCount()));
	}

	@Override
	protected String getDescription() {
		// The choice index is 1 when the row's filter is StatisticsUnit.SIZE and 0 otherwise,
		// picking allocation or time wording; with no selected row the description is empty.
		TreeNodeItem settings = getSelectedRow();
		if (settings != null) {
			return CommonMessages.buildHtml(
					"backtraces.description",
					"The {0,choice,0#self time|1#self allocations} for all calls to the selected node is calculated and back traces are calculated<p>that show how much each call stack contributes to the total {0,choice,0#self time|1#self allocations} of the top-level node.</p><p>If recursive calls in the back traces are detected, a check box for collapsing them is shown in the header.</p>")
					.format(settings.createFilter() == StatisticsUnit.SIZE ? 1 : 0);
		}
		return "";
	}

	public SummationMode getSummationMode() {
		return summationModeSelector.getSelectedValue();
	}

	@Override
	protected void createComponents() {
		// Created and set to the shared default before super.createComponents runs;
		// addExtraControls later adds it as a row.
		summationModeSelector = new EnumComboPanel<SummationMode>(new SummationMode[]{SummationMode.TOTAL, SummationMode.SELF}) {
			@Override
			protected ListCellRenderer createRenderer() {
				return new DefaultListCellRenderer() {
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
						// Mode items are shown through labelFor with the selected row's alert
						// message and subtitle; without a row the enum value is rendered as is.
						if (value instanceof SummationMode) {
							TreeNodeItem settings = MergedBacktraceView.this.getSelectedRow();
							if (settings != null) {
								value = ((SummationMode)value).labelFor(settings.getAlertMessage(), settings.getSubtitle());
							}
						}
						return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					}
				};
			}
		};
		summationModeSelector.setSelectedValue(defaultSummationMode);
		super.createComponents();
	}

	@Override
	protected void afterInit() {
		super.afterInit();
		// The listener is attached here, apart from the initial setSelectedValue in
		// createComponents.
		summationModeSelector.addActionListener(e -> {
			defaultSummationMode = summationModeSelector.getSelectedValue();
			getOwner().refresh(false);
		});
	}

	@Override
	public void collectSettings(List<ItemDescriptor> result) {
		super.collectSettings(result);
		// The mode is recorded only while the selector is visible, that is for unlabeled summary
		// nodes.
		if (summationModeSelector.isVisible()) {
			result.add(new ItemDescriptor(CommonMessages.getString("summation.mode.parameter.label"), "summationMode", summationModeSelector.getSelectedText()));
		}
	}

	@Override
	protected void addExtraControls() {
		super.addExtraControls();
		addRow(summationModeSelector, CommonMessages.getString("summation.mode.label"), false);
	}

	@Override
	public void copyFrom(BacktraceSubview other) {
		super.copyFrom(other);
		// Only another MergedBacktraceView has a selector to copy from.
		if (other instanceof MergedBacktraceView) {
			MergedBacktraceView pv = (MergedBacktraceView) other;
			summationModeSelector.setSelectedValue(pv.summationModeSelector.getSelectedValue());
		}
	}
}
