/*
 * Computes hot spots of the inline async call tree and shows them in an inline detail view. It
 * first builds the async tree the same way InlineAnalysisAction does. It then feeds the plain tree
 * and that result to a HotSpotCalculator, and the calculator itself is returned as the analysis
 * result.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.async.AsyncTreeBuilder;
import com.zendeno.core.config.calltree.ProfilingMode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.events.ModeResolver;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.views.calltree.analysis.InlineDetailView;
import com.zendeno.frontend.views.calltree.analysis.SessionSource;
import com.zendeno.frontend.views.calltree.analysis.ViewDefaults;

public class InlineDetailAction extends InlineAsyncAction {

    protected InlineDetailView createDetailView(ViewContext context, AnalysisNode view) {
        return new InlineDetailView(context, view, this);
    }

    protected HotSpotCalculator computeDetail(CallTreeNode2 tree, AnalysisNode view) {
        MainWindow frontend = (MainWindow) getOwner().getMainWindow();
        FrameContext frameContext = frontend.getFrameContext();
        // As in the inline analysis, all threads are used unless the session mode is
        // INSTRUMENTATION.
        boolean allThreads = frontend.getSession().getCallTreeState() != ProfilingMode.INSTRUMENTATION;
        // The builder gets the same arguments as in computeInline, so both inline actions build
        // the async tree identically for a given node.
        AsyncTreeBuilder.AsyncTreeResult result = new AsyncTreeBuilder(frameContext, SessionSource.sourceOf(frontend), view instanceof InvocationTreeAction,
                allThreads, view.getAggregation(), view.getMergeConfig(), frontend::fetchCallTree).build(tree, !view.isFiltered(), view.isMerged());

        HotSpotCalculator calculator = new HotSpotCalculator(tree, result, frameContext, SessionSource.sourceOf(frontend), view);
        // The value returned by getHotSpots is discarded. The hot spots are requested with the
        // view's hot spot setting and columns, the default flag from ViewDefaults, false, and
        // ModeResolver.DEFAULT.
        calculator.getHotSpots(view.getHotSpotSetting(), ViewDefaults.getDefaultFlag(), false, view.getColumns(), ModeResolver.DEFAULT);
        return calculator;
    }

    @Override
    protected CallTreeBase createResult(CallTreeNode2 tree, AnalysisNode view) {
        return computeDetail(tree, view);
    }

    @Override
    protected DisplayComponent createView(ViewContext context, AnalysisNode view) {
        return createDetailView(context, view);
    }
}
