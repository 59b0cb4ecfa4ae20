/*
 * Adds an optional removed-nodes row to the backtrace header for NodeHolder node types. The owning
 * AbstractCallTreeView serves as the header's model and, through getDataSource2, supplies its tree
 * view; getOwner recovers the owner from the stored model. The row exists only when the owner
 * offers a restore action.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.RemovalDisplayPanel;
import com.zendeno.frontend.calltree.actions.RestoreSubTreesAction;
import com.zendeno.frontend.noderemoval.RemovalPlan;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class BacktraceSubview<R extends NodeHolder> extends BacktraceHeaderPanel<R> {
	private RemovalDisplayPanel removedNodesView;

	public BacktraceSubview(FrontendContext _frontend, CallTreeView _callTreeView, AbstractCallTreeView<?, ?> _owner) {
		super(_frontend, _callTreeView, _owner, _owner.getDataSource2());
	}

	/**
	 * Goes through super.getDataModel because getDataModel here is overridden to call getOwner,
	 * and using it would loop.
	 */
	protected AbstractCallTreeView<?, ?> getOwner() {
		return (AbstractCallTreeView<?, ?>) super.getDataModel();
	}

	@Override
	protected void createComponents() {
		RestoreSubTreesAction restoreAction = getOwner().getRestoreAction();
		if (restoreAction != null) {
			removedNodesView = new RemovalDisplayPanel(restoreAction, true);
		}
		super.createComponents();
	}

	@Override
	protected void afterLayout() {
		super.afterLayout();
		if (removedNodesView != null) {
			add(SwingUtils.bindState((Component) new JLabel(FrontendMessages.getMessage("removed.nodes.label")), (JComponent) removedNodesView));
			add(removedNodesView, "growx, spanx, h " + ThemeColors.fieldHeight);
		}
	}

	public void copyFrom(BacktraceSubview other) {
	}

	/**
	 * Uses the selected row's aggregation, so setNode must have stored a row first.
	 */
	public void updateRemovedNodes(RemovalPlan removalPlan) {
		if (removedNodesView != null) {
			removedNodesView.update(removalPlan, getSelectedRow().getAggregation());
		}
	}

	@Override
	protected ViewPanel getDataModel() {
		return getOwner();
	}
}
