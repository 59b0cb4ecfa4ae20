/*
 * Base panel for node trees that adds a removed-nodes row when the tree view offers a restore
 * action. The tree view is passed to NodeViewPanel as its DisplaySettings and recovered by a cast.
 * applyRemovedNodes pushes removed-node sets into that row when it exists.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplaySettings;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.RemovedNodesPanel;
import com.zendeno.frontend.tree.action.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.views.analysis.calltree.removal.RemovedNodeSet;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class TitledNodePanel<R extends CallTreeBase> extends NodeViewPanel<R>
{
	private RemovedNodesPanel removedNodesPanel;

	public TitledNodePanel(MainWindow frontend, CallTreeContext context, NodeTreeView<?, ?> treeView)
	{
		// The tree view serves as the display settings, and its analysis mode serves as the node
		// model.
		super(frontend, context, treeView, treeView.getAnalysisMode());
	}

	protected NodeTreeView<?, ?> getTreeView()
	{
		// This calls super explicitly because getActiveSettings is overridden below to call this
		// method, so a plain call would recurse without end.
		return (NodeTreeView)super.getActiveSettings();
	}

	@Override
	protected void createComponents()
	{
		RestoreRemovedSubTreesAction restoreAction = getTreeView().getRestoreAction();
		// Without a restore action the panel stays null, and both layout and applyRemovedNodes
		// skip it.
		if (restoreAction != null)
			removedNodesPanel = new RemovedNodesPanel(restoreAction, true);

		super.createComponents();
	}

	@Override
	protected void onLayoutExtras()
	{
		super.onLayoutExtras();

		if (removedNodesPanel != null)
		{
			add(GuiUtils.bindEnabledAndVisible((Component)new JLabel(FrontendMessages.getMessage("removed.nodes.label")), (JComponent)removedNodesPanel));
			add(removedNodesPanel, "growx, spanx, h " + UiConstants.comboBoxHeight);
		}
	}

	public void copyStateFrom(TitledNodePanel otherPanel)
	{

	}

	public void applyRemovedNodes(RemovedNodeSet removedNodes)
	{
		if (removedNodesPanel != null)
			removedNodesPanel.update(removedNodes, getNode().getAggregationLevel());
	}

	@Override
	protected DisplaySettings getActiveSettings()
	{
		return getTreeView();
	}
}
