/*
 * Inline async variant that returns the async analysis result directly, without hot spot caching,
 * and shows it in an AsyncCallTreeView.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.analysis.async.AsyncAnalysis;
import com.zendeno.core.analysis.async.AsyncAnalysis.AsyncResult;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.source.query.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.analysis.view.AsyncCallTreeView;
import com.zendeno.frontend.analysis.view.AsyncViewBase;

public class InlineAsyncExecutionsAction extends InlineAsyncAction
{
    @Override
    protected AsyncCallTreeView createNodeView(BaseView owner, HotspotBase hotspotBase)
    {
        return new AsyncCallTreeView(owner, hotspotBase, this);
    }

    @Override
    protected AsyncResult createResult(CallTreeNode callTreeNode, HotspotBase hotspotBase)
    {
        final FrontendFrame frame = (FrontendFrame) getOwner().getMainFrame();
        final SessionPanel sessionPanel = frame.getSessionPanel();
        // Async instrumentation is required for every recording type except INSTRUMENTATION.
        boolean requiresAsyncInstrumentation = frame.getSessionSettings().getRecordingType() != RecordingType.INSTRUMENTATION;
        // The analysis is told whether the owner is a ViewPanel, gets its measure type and filter
        // settings, and reports back through the frame's handleAsyncAnalysis callback.
        AsyncAnalysis analysis = new AsyncAnalysis(
                sessionPanel,
                AsyncViewBase.getProfileSource(frame),
                hotspotBase instanceof ViewPanel,
                requiresAsyncInstrumentation,
                hotspotBase.getMeasureType(),
                hotspotBase.getFilterSettings(),
                frame::handleAsyncAnalysis);
        return analysis.analyze(callTreeNode, !hotspotBase.isMerged(), hotspotBase.getThreadId());
    }
}
