/*
 * Inline async action that shows execution sites as a call tree. It sets up an
 * ExecutionSiteProcessor exactly as the hot spots variant does. Instead of computing hot spots, it
 * returns the processor's result directly for an AsyncCallTreeView. Its preconditions and request
 * callback come from InlineAsyncAction, whose depth-0 check applies to this result.
 */
package com.zendeno.frontend.analysis.views;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.execution.ExecutionSiteProcessor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.async.hotspots.AsyncCallTreeView;
import com.zendeno.frontend.async.hotspots.AsyncViewBase;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;

@SuppressWarnings("serial")
public class InlineAsyncTreeAction extends InlineAsyncAction {

	protected AsyncCallTreeView createTreeView(AbstractSection pp, TreeNodeItem item) {
		return new AsyncCallTreeView(pp, item, this);
	}

	protected ExecutionSiteProcessor.ExecutionSiteResult computeInlineAsync(CallTreeNode2 n, TreeNodeItem item) {
		FrontendContext frontend = (FrontendContext)getModel2().getFrontendContext();
		SessionPanel session = frontend.getSessionPanel();
		// True for every recording type except instrumentation.
		boolean nonEntryBased = frontend.getConnection().getRecordingType() != 
				MethodCallRecordingType.INSTRUMENTATION;
		
		ExecutionSiteProcessor processor = new ExecutionSiteProcessor(session, AsyncViewBase.createSessionFilter(frontend), 
				item instanceof InvocationTreeNode, nonEntryBased, item.getAggregation(), item.getStateHolder(), frontend::resolveMethod);
		// Returned unchanged, so an empty result shows up as depth 0 in isEmptyResult.
		return processor.process(n, !item.isSelectable(), item.hasChildren());
	}

	@Override
	protected NodeHolder buildResult(CallTreeNode2 n, TreeNodeItem item) {
		return computeInlineAsync(n, item);
	}

	@Override
	protected ViewPanel createView(AbstractSection pp, TreeNodeItem item) {
		return createTreeView(pp, item);
	}
}
