/*
 * Base for actions whose result is an analysis built from a fresh call tree. resolveResult calls
 * computeResult, which queries the tree through the owner frame's data provider with
 * getProgressConsumer and hands it to createResult, or returns null so the not-found alert is
 * shown. The Object-typed hooks of ResultViewAction are narrowed here by casts to the view type V
 * and result type R, and describeResult reports a missing selected node before asking
 * formatResult.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.core.model.query.ProgressEvent;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.analysis.view.CallTreeAnalysis;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.util.function.Consumer;

public abstract class ResultDataAction<V extends CallTreeAnalysis<R, ?>, R extends AnalysisResult> extends ResultViewAction {

    protected abstract R createResult(CallTreeNode callTree, HotspotBase base);

    protected abstract String formatResult(R result);

    protected final R computeResult(HotspotBase base) {
        CallTreeNode callTree = base.createQuery(((FrontendFrame) getOwner().getTopFrame()).getDataProvider(), getProgressConsumer());
        if (callTree != null) {
            return createResult(callTree, base);
        }
        return null;
    }

    public Consumer<ProgressEvent<?>> getProgressConsumer() {
        // Discards progress events; subclasses can override it to receive query progress.
        return progress -> {};
    }

    protected final void populateView(V view, R result, HotspotBase base, ViewLoadMode mode) {
        view.display(result, base, mode);
    }

    @Override
    protected void configure(ViewActionOptions options) {
        super.configure(options);
        // Applied after the base configuration and before createOptions locks the options.
        options.setSortable(isSortable());
    }

    public boolean isSortable() {
        return true;
    }

    public V getDataView() {
        // Unchecked cast of the base class's live view; null when no live view is open.
        return (V) super.getView();
    }

    protected final String describeResult(R result) {
        if (result.isNodeNotFound()) {
            return CommonViewsMessages.getString("selected.node.not.found.message");
        } else {
            return formatResult(result);
        }
    }

    @Override
    public ViewPanel getView() {
        return getDataView();
    }

    @Override
    protected void populateView(ViewPanel view, Object result, HotspotBase base, ViewLoadMode mode) {
        populateView((V) (CallTreeAnalysis) view, (R) (AnalysisResult) result, base, mode);
    }

    @Override
    protected String describeResult(Object result) {
        return describeResult((R) (AnalysisResult) result);
    }

    @Override
    protected Object resolveResult(HotspotBase base) {
        return computeResult(base);
    }
}
