/*
 * Shows hot spots computed from a cached async hot spots result. Both the root and the filter come
 * from a HotSpotsModel that the result builds on each request. The inputs are the panel's selected
 * mode, the add-async and show-suspended states, the display threshold and the thread selection.
 * On a source that supports payloads, payload mode cuts the tree down to the top-level payload
 * nodes whose payload is in use.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.analysis.PayloadNode;
import com.zendeno.core.analysis.async.ExtendedNode;
import com.zendeno.core.analysis.payload.PayloadFilter;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.CallTreeModel;
import com.zendeno.frontend.sections.analysis.node.FilterTable;
import com.zendeno.frontend.analysis.actions.CachedHotSpotsResult;
import com.zendeno.frontend.sections.analysis.view.actions.HotSpotsModel;
import com.zendeno.frontend.analysis.actions.HotspotBase;
import com.zendeno.frontend.analysis.actions.ResultViewAction;

import java.util.Iterator;

public class AsyncHotSpotsView extends AsyncViewBase {

	public AsyncHotSpotsView(BaseView owner, HotspotBase source, ResultViewAction viewAction) {
		super(owner, source, viewAction);
		setTitle(CommonViewsMessages.getString("async.hot.spots.view.title"));
	}

	protected AsyncHotSpotsPanel createAsyncPanel() {
		return new AsyncHotSpotsPanel ((FrontendFrame)getFrame(), getProfileModel(), this);
	}
	
	@Override
	protected CallTreeNode filterNode(CallTreeNode value) {
		// Both conditions are needed; otherwise the base filtering applies unchanged.
		if(getSource().supportsPayloads() && isPayloadMode())
			return filterUsedPayloads(value, this);
		return super.filterNode(value);
	}

	
	// gathers the top-level hot spots whose payload is in use below a new root
	public static CallTreeNode filterUsedPayloads(CallTreeNode hotSpots, PayloadFilter filter) {
		// Only direct children are tested, and non-payload children are dropped; the new root's
		// arguments are fixed zeros.
		ExtendedNode fakeRoot = new ExtendedNode(0L, (short) 0);
		for(Iterator<CallTreeNode> i = hotSpots.childIterator(); i.hasNext(); ) {
			CallTreeNode node = i.next();
			if((node instanceof PayloadNode) && filter.isUsedPayload(((PayloadNode)node).getPayload()))
				fakeRoot.addChild(node);
		}
		return fakeRoot;
	}

	protected CallTreeNode getRootNode(CachedHotSpotsResult hotSpotsResult) {
		// The argument is not used: the root is read from getRoot through createFilter, so the
		// current panel state decides it.
		return createFilter().getHotSpotsRoot();
	}
	
	@Override
	protected String getTitleText() {
		AsyncHotSpotsPanel panel = (AsyncHotSpotsPanel) getOptionsPanel();
		// Before the options panel exists the title is empty; afterwards it is the selector's
		// current text.
		if(panel != null)
			return panel.getSuspendedLabel();
		else
			return "";
	}
	
	@Override
	public boolean isHotSpots() {
		return true;
	}
	
	@Override
	protected boolean isTreeEnabled() {
		return true;
	}

	@Override
	protected void applyFilters(CallTreeModel filter, FilterTable filterTable) {
		applyHotSpotFilters(filter, filterTable, ((AsyncHotSpotsPanel) getOptionsPanel()).getSelectedMode(), createFilter().getFilter());
	}

	
	private HotSpotsModel createFilter() {
		// A fresh model is requested on each call, so applyFilters and getRootNode each ask once
		// with the option values current at that moment.
		return ((CachedHotSpotsResult) getRoot()).hotSpots(((AsyncHotSpotsPanel) getOptionsPanel()).getSelectedMode(), isRecursionCollapsed(), 
				((AsyncHotSpotsPanel) getOptionsPanel()).isShowSuspendedChecked(), getDisplayContext().getOptions().getThreshold(), 
				getAnalysisSettings().getThreadSelection());
	}
	
	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	protected CallTreeNode toNode(AnalysisResult result) {
		return getRootNode((CachedHotSpotsResult) result);
	}


	@Override
	protected AnalysisOptionsPanel createTree() {
		return createAsyncPanel();
	}

}
