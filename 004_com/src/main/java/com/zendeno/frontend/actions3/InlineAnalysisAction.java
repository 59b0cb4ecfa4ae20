/*
 * Builds the inline async call tree for the analysed node and shows it in an async call tree view.
 * computeInline wraps the loaded tree in an AsyncTreeBuilder set up from the main window's frame
 * context and session. The request callback, preconditions and empty check all come from
 * InlineAsyncAction.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.async.AsyncTreeBuilder;
import com.zendeno.core.config.calltree.ProfilingMode;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.backtrace.view.AsyncCallTreeView;
import com.zendeno.frontend.views.calltree.analysis.SessionSource;

public class InlineAnalysisAction extends InlineAsyncAction {

    protected AsyncCallTreeView createAsyncView(ViewContext context, AnalysisNode view) {
        return new AsyncCallTreeView(context, view, this);
    }

    protected AsyncTreeBuilder.AsyncTreeResult computeInline(CallTreeNode2 tree, AnalysisNode view) {
        MainWindow frontend = (MainWindow) getOwner().getMainWindow();
        FrameContext frameContext = frontend.getFrameContext();
        // All threads are included unless the session's call tree mode is INSTRUMENTATION.
        boolean allThreads = frontend.getSession().getCallTreeState() != ProfilingMode.INSTRUMENTATION;
        // The third argument tells the builder whether the analysed node is an invocation tree,
        // and the main window's fetchCallTree method is handed over as a method reference.
        return new AsyncTreeBuilder(frameContext, SessionSource.sourceOf(frontend), view instanceof InvocationTreeAction,
                allThreads, view.getAggregation(), view.getMergeConfig(), frontend::fetchCallTree).build(tree, !view.isFiltered(), view.isMerged());
    }

    @Override
    protected CallTreeBase createResult(CallTreeNode2 tree, AnalysisNode view) {
        return computeInline(tree, view);
    }

    @Override
    protected DisplayComponent createView(ViewContext context, AnalysisNode view) {
        return createAsyncView(context, view);
    }
}
