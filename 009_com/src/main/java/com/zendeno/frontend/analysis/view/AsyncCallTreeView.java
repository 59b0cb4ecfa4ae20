/*
 * Shows an async call tree analysis in a view whose options panel is a plain AsyncNodesPanel. Each
 * analysis result becomes a call tree through the result's own buildCallTree. That call gets two
 * flags from the panel: its add-async state, reached through isRecursionCollapsed, and its
 * show-suspended check box. When a reloadable node view is requested while the add-async option is
 * visible but unchecked, the user gets a message naming that option and no view is created.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.analysis.async.AsyncCallTree;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.analysis.actions.ActionNode;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;
import com.zendeno.frontend.analysis.actions.ViewActionOptions;

import java.util.List;

public class AsyncCallTreeView extends AsyncViewBase {

	public AsyncCallTreeView(BaseView owner, HotspotBase source, ResultViewAction viewAction) {
		super(owner, source, viewAction);
		setTitle(CommonViewsMessages.getString("async.call.tree.view.title"));
	}

	protected AsyncNodesPanel<AsyncCallTree.Result> createAsyncPanel() {
		return new AsyncNodesPanel<>((FrontendFrame)getFrame(), getProfileModel(), this);
	}
	
	protected CallTreeNode createNode(AsyncCallTree.Result result) {
		// isRecursionCollapsed is AsyncViewBase's mapping to the panel's isAddAsyncAllowed, so
		// both flags are read from the options panel at build time and the panel must already
		// exist.
		return result.buildCallTree(isRecursionCollapsed(), ((AsyncNodesPanel) getOptionsPanel()).isShowSuspendedChecked());
	}
	
	@Override
	public HotspotBase createNodeView(ActionNode parent, List selection, ViewActionOptions options) {
		// A hidden add-async box counts as allowed, so only a visible, unchecked box blocks the
		// request; the null return means the caller gets no view.
		if(options.isReloadable() && !((AsyncNodesPanel) getOptionsPanel()).isAddAsyncAllowed()) {
			Resources.showMessage(this, CommonViewsMessages.getString("call.tree.async.roots.alert"), 
					CommonViewsMessages.buildText("call.tree.async.roots.message", "The values in the call tree must be monotonously decreasing to perform this analysis.\n\nSelect the \"{0}\" option and try again.")
					.format(((AsyncNodesPanel) getOptionsPanel()).getAddText()), 2);
			return null;
		}
		else
			return super.createNodeView(parent, selection, options);
	}
	
	@Override
	public boolean isRootsOnly() {
		// Roots-only is true exactly when add-async is not allowed, which happens only when its
		// check box is visible and unchecked.
		return !isRecursionCollapsed();
	}

	@Override
	protected CallTreeNode toNode(AnalysisResult r) {
		return createNode((AsyncCallTree.Result) r);
	}


	@Override
	protected AnalysisOptionsPanel createTree() {
		// The options panel comes from here, which is why the casts of getOptionsPanel to
		// AsyncNodesPanel hold.
		return createAsyncPanel();
	}
}
