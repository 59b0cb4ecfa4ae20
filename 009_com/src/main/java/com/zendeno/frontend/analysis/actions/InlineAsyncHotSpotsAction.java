/*
 * Inline async variant that runs the same async analysis as the executions variant and wraps it in
 * a CachedHotSpotsResult for an AsyncHotSpotsView. It computes the hot spots once for the view's
 * current settings, so a later request with the same options, root-node mode, hidden node count
 * and filter is answered from the cache.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.analysis.async.AsyncAnalysis;
import com.zendeno.core.analysis.async.AsyncAnalysis.AsyncResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.source.query.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.analysis.view.AsyncHotSpotsPanel;
import com.zendeno.frontend.analysis.view.AsyncHotSpotsView;
import com.zendeno.frontend.analysis.view.AsyncViewBase;

public class InlineAsyncHotSpotsAction extends InlineAsyncAction
{
    @Override
    protected AsyncHotSpotsView createNodeView(BaseView owner, HotspotBase hotspotBase)
    {
        return new AsyncHotSpotsView(owner, hotspotBase, this);
    }

    @Override
    protected CachedHotSpotsResult createResult(CallTreeNode callTreeNode, HotspotBase hotspotBase)
    {
        FrontendFrame frame = (FrontendFrame) getOwner().getMainFrame();
        final SessionPanel sessionPanel = frame.getSessionPanel();
        boolean requiresAsyncInstrumentation = frame.getSessionSettings().getRecordingType() != RecordingType.INSTRUMENTATION;
        AsyncAnalysis asyncAnalysis = new AsyncAnalysis(sessionPanel,
                AsyncViewBase.getProfileSource(frame),
                hotspotBase instanceof ViewPanel,
                requiresAsyncInstrumentation,
                hotspotBase.getMeasureType(),
                hotspotBase.getFilterSettings(),
                frame::handleAsyncAnalysis);
        AsyncResult asyncResult = asyncAnalysis.analyze(callTreeNode, !hotspotBase.isMerged(), hotspotBase.getThreadId());
        // The wrapper computes its two time sums in its constructor from this same tree, so they
        // match the analysed data.
        CachedHotSpotsResult cachedAsyncResult = new CachedHotSpotsResult(callTreeNode, asyncResult, sessionPanel,
                AsyncViewBase.getProfileSource(frame), hotspotBase);
        // calculate and cache the hot spots for the current view settings
        cachedAsyncResult.hotSpots(hotspotBase.getHotSpotOptions(), AsyncHotSpotsPanel.showsRootNodes(), false,
                hotspotBase.getHiddenNodes(), com.zendeno.core.heap.ViewFilter.NONE);
        // The warming call's payload is discarded and it caches with components excluded, so a
        // later request that includes components misses and computes again.
        return cachedAsyncResult;
    }
}
