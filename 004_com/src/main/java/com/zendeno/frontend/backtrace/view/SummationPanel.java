/*
 * Back-trace tree panel for call sites that adds a combo choosing total or self summation.
 * BacktraceTreeView reads the selection when it builds trees and weights nodes. A change stores
 * the choice in a static default, which sets the initial selection of panels created later, and
 * refreshes the tree view. The combo is shown, and reported as a parameter, only for call sites
 * without a name.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.SelectionComboBox;
import com.zendeno.core.calltree.CallTreeTransformer.CallSite;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.analysis.calltree.SummationMode;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class SummationPanel extends TreePanel<CallSite>
{
	/**
	 * Shared by every SummationPanel: holds the last selection made in any of them and is the
	 * starting selection for new ones.
	 */
	private static SummationMode defaultSummation = SummationMode.TOTAL;

	private SelectionComboBox<SummationMode> summationCombo;

	public SummationPanel(MainWindow mainWindow, CallTreeContext treeContext, BacktraceTreeView treeView)
	{
		super(mainWindow, treeContext, treeView);
	}

	@Override
	public void showNode(AnalysisView node, CallSite callSite, boolean manual)
	{
		super.showNode(node, callSite, manual);
		// Named call sites hide the combo, which also keeps it out of addParameters.
		summationCombo.setVisible(callSite.getName() == null);
		// Runs after super.showNode because the description depends on the node just stored.
		refreshDescription();
	}

	@Override
	protected String formatTitle(CallSite item)
	{
		// The title counts merged call sites from the item's call count.
		return FrontendMessages.getBoldArgumentsHtml("merged.backtraces.for.0.call.sites", item.getCallCount());
	}

	@Override
	protected String getDescription()
	{
		AnalysisView node = getNode();

		if (node != null)
		{
			// Choice 1 (allocations) is taken when the node's values are sizes, otherwise choice 0
			// (time).
			return FrontendMessages.buildHtml("backtraces.description", "The {0,choice,0#self time|1#self allocations} for all calls to the selected node is calculated and back traces are calculated<p>that show how much each call stack contributes to the total {0,choice,0#self time|1#self allocations} of the top-level node.</p><p>If recursive calls in the back traces are detected, a check box for collapsing them is shown in the header.</p>")
					.withChoice(node.getValueKind() == StatisticsUnit.SIZE ? 1 : 0);
		}

		// Empty until a node has been shown.
		return "";
	}

	public SummationMode getSummationMode()
	{
		return summationCombo.getSelection();
	}

	@Override
	protected void createComponents()
	{
		// Only TOTAL and SELF are offered.
		summationCombo = new SelectionComboBox<SummationMode>(new SummationMode[] {SummationMode.TOTAL, SummationMode.SELF})
		{
			@Override
			protected ListCellRenderer createRenderer()
			{
				return new DefaultListCellRenderer()
				{
					@Override
					public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
					{
						if (value instanceof SummationMode)
						{
							// Once a node is shown, each mode is rendered with a name built from
							// the node's self and total values; before that, the default rendering
							// is used.
							AnalysisView node = SummationPanel.this.getNode();

							if (node != null)
								value = ((SummationMode)value).getDisplayName(node.getSelfValue(), node.getTotalValue());
						}

						return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					}
				};
			}
		};

		// The combo starts with the last selection made in any panel.
		summationCombo.setSelection(defaultSummation);

		super.createComponents();
	}

	@Override
	protected void onInitialized()
	{
		super.onInitialized();

		// A change updates the shared default and refreshes the tree view, so BacktraceTreeView
		// rebuilds with the new mode.
		summationCombo.addSelectionListener(e -> {
			defaultSummation = summationCombo.getSelection();
			getTreeView().refresh(false);
		});
	}

	@Override
	public void addParameters(List<ParameterEntry> parameterList)
	{
		super.addParameters(parameterList);

		// The mode is reported only while the combo is visible, that is, for unnamed call sites.
		if (summationCombo.isVisible())
			parameterList.add(new ParameterEntry(FrontendMessages.getMessage("summation.mode.parameter.label"), "summationMode", summationCombo.getSelectionText()));
	}

	@Override
	protected void addExtraRows()
	{
		super.addExtraRows();
		addRow(summationCombo, FrontendMessages.getMessage("summation.mode.label"), false);
	}

	@Override
	public void copyStateFrom(TitledNodePanel otherPanel)
	{
		super.copyStateFrom(otherPanel);
		// State is copied only from another SummationPanel; other panel types leave the selection
		// unchanged.
		if (otherPanel instanceof SummationPanel)
		{
			SummationPanel other = (SummationPanel)otherPanel;
			summationCombo.setSelection(other.summationCombo.getSelection());
		}
	}
}
