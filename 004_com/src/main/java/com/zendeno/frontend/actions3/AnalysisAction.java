/*
 * Connects the untyped compute and apply hooks of NodeModel to a typed result R and a typed view
 * V. computeValue loads the call tree of the analysed node and hands it to createResult. The load
 * passes a request callback that subclasses may replace. applyUpdate later passes that result to
 * the view. configure takes keepRecursions from shouldRefresh, which subclasses may override.
 */
package com.zendeno.frontend.actions3;

import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.config.calltree.Request;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayComponent;
import com.zendeno.frontend.views.calltree.analysis.AnalysisView;

import java.util.function.Consumer;

public abstract class AnalysisAction<V extends AnalysisView<R, ?>, R extends CallTreeBase> extends NodeModel {

    protected abstract R createResult(CallTreeNode2 tree, AnalysisNode view);

    protected final R computeResult(AnalysisNode view) {

        MainWindow frontend = (MainWindow) getOwner().getMainWindow();
        // If the tree is null, createResult is skipped, so subclasses never receive a null tree
        // and the whole computation yields null.
        CallTreeNode2 tree = view.loadTree(frontend.getSession(), createCallback());
        if (tree != null) {
            return createResult(tree, view);
        }

        return null;
    }

    public Consumer<Request<?>> createCallback() {
        return (r) -> {};
    }

    protected final void applyResult(V analysisView, R result, AnalysisNode view, boolean settingsChanged) {
        // The button panel is refreshed before the new root and analysis are set on the view.
        analysisView.getButtonPanel().updateState();
        analysisView.setRootAndAnalysis(result, view, settingsChanged);
    }

    @Override
    protected void configure(ActionSettings settings) {
        super.configure(settings);
        // Because this runs after super.configure, its value replaces any keepRecursions value the
        // base may have set.
        settings.setKeepRecursions(shouldRefresh());
    }

    public boolean shouldRefresh() {
        return true;
    }

    public V getTypedView() {
        return (V) super.getView();
    }

    @Override
    public DisplayComponent getView() {
        return getTypedView();
    }

    @Override
    protected void applyUpdate(DisplayComponent displayComponent, Object result, AnalysisNode view, boolean settingsChanged) {
        applyResult((V) displayComponent, (R) result, view, settingsChanged);
    }

    @Override
    protected Object computeValue(AnalysisNode view) {
        return computeResult(view);
    }
}
