/*
 * Common base for the inline async execution site actions. Its callback rewrites each tree request
 * to method aggregation with no path and the flag set before the tree is loaded. Before running,
 * it checks five conditions in a fixed order: a single thread group, a call tree view filter, a
 * view filter label, removed nodes under a non-method aggregation, and a call tree root. Any one
 * of these shows a warning and stops the action. A result of depth 0 counts as empty and is paired
 * with the no-async-executions message.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.TrackingRequest;
import com.zendeno.core.calltree.request.TrackingSet;
import com.zendeno.core.execution.ExecutionSiteProcessor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.async.hotspots.AsyncOptionsPanel;
import com.zendeno.frontend.async.hotspots.AsyncViewBase;
import com.zendeno.frontend.bookmarks.CommonMessages;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public abstract class InlineAsyncAction<R extends ExecutionSiteProcessor.ExecutionSiteResult, D extends AsyncOptionsPanel<R>, V extends AsyncViewBase<R, D>>
	extends TreeAction<V, R> {

	public static final KeyStroke INLINE_ASYNC_KEY = 
		KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);

	/**
	 * Package-private, so only subclasses in this package can call it; the subclasses rely on it
	 * implicitly.
	 */
	InlineAsyncAction() {
		super();
		super.setName4(CommonMessages.getString("inline.async.action"));
		putValue(ACCELERATOR_KEY, INLINE_ASYNC_KEY);
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("inline.async.description"));
	}
	
	@Override
	public Consumer<TrackingRequest<?>> getCallback() {
		// Runs on the request after the item builds it and before the agent call, overriding the
		// item's aggregation and frame path.
		return tr -> {
			tr.setContext(AggregationLevel.METHOD);
			// The cast selects which setPath overload receives the null.
			tr.setPath((List<ObjectLocation>)null);
			
			TrackingSet mode = tr.getMode();
			// A null mode is left untouched; otherwise the mode is replaced by a new TrackingSet
			// filled with addAllFrom(mode).
			if (mode != null) {
            	tr.withMode(new TrackingSet().addAllFrom(mode));
			}
			tr.withFlag(true);
		};
	}
	
	@Override
	protected boolean isEmptyResult(Object result) {
		// The cast assumes the result is an ExecutionSiteResult; depth 0 means no async executions
		// were found.
		return ((ExecutionSiteProcessor.ExecutionSiteResult)result).getDepth() == 0;
	}

	@Override
	protected String getAlertMessage() {
		return CommonMessages.getString("no.async.executions.found.message");
	}

	@Override
    protected NodeScope getNodeMode() {
		return NodeScope.NONE;
	}

	@Override
	public boolean isEnabledFor() {
		return false;
	}

	@Override
	public boolean canRun(TreeNodeItem item) {
		// The checks stop at the first failure, so the user sees at most one warning per attempt.
		// The inherited checks run only after all five pass. This first check requires all thread
		// groups, which means the action target must have a null thread group.
		if (item.createActionTarget().getThreadGroup() != null) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("select.all.thread.groups.alert"), 
				CommonMessages.getText("select.all.thread.groups.message", ""
						+ "The inline execution site analysis can only be calculated for all threads.\n\n"
						+ "Please select all thread groups and invoke the action again."), 
				JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Every link in the chain is null-checked, so a missing parent model, tree or filter list
		// lets this check pass.
		if (item.getParentModel() != null && 
				item.getParentModel().getTree() != null && 
				item.getParentModel().getTree().getViewFilters() != null && 
				!item.getParentModel().getTree().getViewFilters().isEmpty()) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("remove.call.tree.view.filter.alert"), 
					CommonMessages.getText("remove.call.tree.view.filter.inline.async.message", ""
							+ "The inline execution site analysis can not be calculated when a call tree view filter is set.\n\n"
							+ "Please remove the call tree view filter and invoke the action again."), 
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		if (!item.getLabel().isEmpty()) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("remove.view.filter.alert"), 
					CommonMessages.getText("remove.view.filter.inline.async.message", ""
							+ "The inline execution site analysis can not be calculated when a view filter is set.\n\n"
							+ "Please remove the view filter and invoke the action again."), 
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// Removed nodes block the analysis only at a non-METHOD aggregation. At METHOD level, or
		// with null or empty settings, the check passes.
		if (item.getAggregation() != AggregationLevel.METHOD && 
				item.getSettings() != null &&
				!item.getSettings().isEmpty()) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("removed.nodes.with.aggregation.not.supported.alert"), 
					CommonMessages.getText("removed.nodes.with.aggregation.not.supported.inline.async.message", ""
							+ "The inline execution site analysis can not be calculated when nodes are removed from the tree " + 
							" with an aggregation level other than \"Methods\".\n\n" + 
							"Please add all nodes again or switch to \"Methods\" and invoke the action again."), 
					JOptionPane.WARNING_MESSAGE);
			return false;
		}

		// A non-empty frame list is treated as a call tree root being set; a null or empty list
		// passes.
		if (item.getAllFrames() != null && !item.getAllFrames().isEmpty()) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("remove.call.tree.root.alert"), 
					CommonMessages.getText("remove.call.tree.root.inline.async.message", ""
							+ "The inline execution site analysis can not be calculated when a call tree root is set.\n\n"
							+ "Please remove the call tree root and invoke the action again."), 
					JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return super.canRun(item);
	}

	@Override
	public void updateEnabled(boolean isTimesView, boolean isTimesAvgView, boolean isTree, boolean btest) {
		// When btest is true, the action is disabled outright. Otherwise the superclass decides,
		// and it always receives false as the last flag.
		if (btest) {
			setEnabled(false);
		}
		else {
			super.updateEnabled(isTimesView, isTimesAvgView, isTree, false);
		}
	}
}
