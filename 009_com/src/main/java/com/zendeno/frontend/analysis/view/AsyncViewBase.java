/*
 * Base for async call tree and hot spot views. It turns off flat, collapse, expand and search
 * features and supplies no allocation data model. It maps the recursion-collapsed flag of
 * CallTreeAnalysis onto the options panel's add-async state. It also offers a node filter built
 * from the session's call tree filters.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.NodeFilter;
import com.zendeno.core.analysis.async.AsyncCallTree;
import com.zendeno.core.allocation.AllocTreeQuery;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.analysis.actions.AllocationTreeView;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;

import java.util.List;

public abstract class AsyncViewBase<R extends AsyncCallTree.Result, V extends AsyncNodesPanel<R>> extends CallTreeAnalysis<R, V> {

	public static NodeFilter createSessionFilter(FrontendFrame mainFrame) {
		// The configuration and filter context are read on every test, so later changes to either
		// apply to the same filter.
		return node -> mainFrame.getSessionConf().getCallTreeFilters().accept(node, mainFrame.getSession().getFilterContext());
	}

	public AsyncViewBase(BaseView owner, HotspotBase source, ResultViewAction viewAction) {
		super(owner, source, viewAction);
	}

	
	@Override
	public AllocTreeQuery createDataModel(AllocationTreeView view, List<ObjectLocation> methods) {
		return null;
	}

	@Override
	protected boolean isFlatView() {
		return false;
	}

	@Override
	public boolean isCollapsible() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	protected boolean isRecursionCollapsed() {
		// Assumes the options panel is an AsyncNodesPanel; true when the add-async box is hidden
		// or checked.
		return ((AsyncNodesPanel) getOptionsPanel()).isAddAsyncAllowed();
	}

	@Override
	public boolean isAsyncEnabled() {
		return true;
	}

}
