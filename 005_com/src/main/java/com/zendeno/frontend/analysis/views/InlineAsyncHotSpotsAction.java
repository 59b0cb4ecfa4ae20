/*
 * Inline async action that shows execution sites as hot spots. It runs an ExecutionSiteProcessor
 * over the loaded tree, then feeds the tree and the processor's result into a HotSpotCalculator.
 * It asks that calculator for hot spots using the item's filters, and the calculator itself
 * becomes the result handed to an AsyncHotSpotsView. The preconditions and request callback come
 * from InlineAsyncAction.
 */
package com.zendeno.frontend.analysis.views;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.execution.ExecutionSiteProcessor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.async.hotspots.AsyncHotSpotsView;
import com.zendeno.frontend.async.hotspots.AsyncViewBase;
import com.zendeno.frontend.async.hotspots.HotSpotsAsyncOptions;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;

@SuppressWarnings("serial")
public class InlineAsyncHotSpotsAction extends InlineAsyncAction {

	protected AsyncHotSpotsView createHotSpotsView(AbstractSection pp, TreeNodeItem item) {
		return new AsyncHotSpotsView(pp, item, this);
	}

	protected HotSpotCalculator computeInlineAsyncDetail(CallTreeNode2 n, TreeNodeItem item) {
		FrontendContext frontend = (FrontendContext)getModel2().getFrontendContext();
		SessionPanel session = frontend.getSessionPanel();
		// Any recording type other than instrumentation is treated as non-entry-based.
		boolean nonEntryBased = frontend.getConnection().getRecordingType() != 
				MethodCallRecordingType.INSTRUMENTATION;
		
		// The third argument is true only when the item is an InvocationTreeNode.
		ExecutionSiteProcessor processor = new ExecutionSiteProcessor(session, AsyncViewBase.createSessionFilter(frontend), 
				item instanceof InvocationTreeNode, nonEntryBased, item.getAggregation(), item.getStateHolder(), frontend::resolveMethod);
		ExecutionSiteProcessor.ExecutionSiteResult result = processor.process(n, !item.isSelectable(), item.hasChildren());
		// createSessionFilter is called a second time here, so the processor and the calculator
		// each receive their own filter object.
		HotSpotCalculator calculator = new HotSpotCalculator(n, result, session, AsyncViewBase.createSessionFilter(frontend), item);
		// The return value is ignored; the calculator is returned as the result after this call,
		// and the last argument is always ViewFilter.EMPTY.
		calculator.getHotSpots(item.getFilter(), HotSpotsAsyncOptions.getNotTrackedPercent(), 
			false, item.getExtraFilters(), ViewFilter.EMPTY);

		return calculator;
	}

	@Override
	protected NodeHolder buildResult(CallTreeNode2 n, TreeNodeItem item) {
		return computeInlineAsyncDetail(n, item);
	}

	@Override
	protected ViewPanel createView(AbstractSection pp, TreeNodeItem item) {
		return createHotSpotsView(pp, item);
	}

}
