/*
 * Base for tree actions that run an analysis on a node and show the result in a docked view.
 * performForPath or performDefault leads to runForNode, which builds an AnalysisView from the
 * source NodeBuilder using a frozen filter and the scope's frames. execute then runs analyze under
 * a progress dialog. An empty result closes the view and shows a message. Any other result goes to
 * showAnalysis, here or on the parent action, which creates the view once and then reuses it. The
 * action keeps its current view, views parked by addView, and an optional parent action that takes
 * over showing and closing.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.gui.docking.Dockable;
import com.welneria.framework.gui.docking.DockingContainer;
import com.welneria.framework.gui.docking.DockingPosition;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.backtrace.view.NodeBuilder;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.display.base.tree.actions.TreeAction;
import com.zendeno.frontend.views.ViewContext;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class NodeModel<V extends DockableView<MainWindow>, R> extends TreeAction {
    /**
     * Chooses which frames scope the analysis: none, those of the node itself, or those of its
     * parent.
     */
    public enum Target2 { NONE, SELF, PARENT }

    private NodeEntry entry;
    private V view;
    /**
     * Views handed off by addView, kept in insertion order. clearPending or release disposes of
     * them.
     */
    private Set<DockableView> pendingViews = new LinkedHashSet<>();
    /**
     * Numbers parked view titles. Only clearPending resets it.
     */
    private int pendingCount = 0;
    /**
     * Set by AnalysisView.addAction. When present, execute shows results through it and closeView
     * closes its view instead of this one.
     */
    private NodeModel<V, R> parentAction = null;
    private DockableView<? extends MainWindow> source;

    protected NodeModel () {
        setEnabled(supportsSelection());
    }

    public void setParentAction (NodeModel parentAction) {
        this.parentAction = parentAction;
    }

    public void setContext(NodeEntry c) {
        entry = c;
    }

    protected NodeEntry getContext () {
        return entry;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // With a context entry set, analyze runs directly on the entry's analysis view before the
        // tree-action handling. Its result is discarded here.
        if (entry != null) {
            analyze(entry.getAnalysisView());
        }
        super.actionPerformed(e);
    }

    @Override
    public void performForPath(TreePath path) {
        runForNode((DefaultMutableTreeNode) path.getLastPathComponent());
    }

    protected abstract R analyze(AnalysisView view);

    protected abstract boolean hasNoResults(R result);

    protected abstract String getNoResultsKey();

    protected abstract V createView(final ViewContext viewContext, final AnalysisView analysisView);

    protected abstract void showResult(V view, R result, AnalysisView analysisView, boolean showInNewTab);

    protected abstract Target2 getScope();

    public boolean supportsSelection () {
        return true;
    }

    @Override
    protected void performDefault() {
        runForNode(null);
    }

    /**
     * A null node comes from performDefault and gets an empty frame list. buildNode may return
     * null, and then nothing runs.
     */
    private void runForNode(DefaultMutableTreeNode node) {
        NodeBuilder treeView = getAnalysisView();

        ActionSettings filter = createFilter();
        AnalysisView analysisView = treeView.buildNode(node, getNodeChildren(node), filter);

        if (analysisView != null) {
            execute(analysisView, false);
        }
    }

    /**
     * The settings are tied to the concrete action class, and subclasses fill them in configure
     * before freeze locks them.
     */
    public ActionSettings createFilter() {
        ActionSettings filter = new ActionSettings(getClass());
        configure(filter);
        filter.freeze();
        return filter;
    }

    public void execute(AnalysisView analysisView, boolean detached) {
        if (!canExecute(analysisView)) {
            return;
        }

        // Uses the existing result view's window as the dialog parent. Before the first result, it
        // uses the source view's window.
        Window dialogParent = view != null ? view.getParentWindow() : getSourceView().getParentWindow();

        R result = (R) ProgressDialog2.runWithProgress(() -> {
            if (detached) {
                // A detached run calls prepareDetach inside the progress task, ahead of analyze.
                analysisView.prepareDetach((MainWindow) getSourceView().getOwner());
            }
            return analyze(analysisView);
        }, FrontendMessages.getMessage("please.wait.label"), dialogParent);

        // A null result ends the run without closing views or showing a message.
        if (result == null) {
            return;
        }

        if (hasNoResults(result)) {
            closeView();

            FrontendUtil.showMessage(getSourceView(), FrontendMessages.getMessage("analysis.without.results.alert"), getNoResultsKey(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            if (parentAction == null) {
                showAnalysis(result, analysisView, detached);
            } else {
                parentAction.showAnalysis(result, analysisView, detached);
            }
        }
    }

    public boolean canExecute(AnalysisView analysisView) {
        return true;
    }

    public void showAnalysis(R result, AnalysisView analysisView, boolean detached) {
        // The first call creates the view at the same docking position as the origin view's
        // container and attaches it. Later calls reuse it until closeView or addView clears it.
        DockingContainer viewContainer = getViewContainer();
        if (view == null) {
            DockingPosition position = viewContainer.getPosition(analysisView.getContainer());
            view = createView((ViewContext) getSourceView().getViewContext(), analysisView);
            viewContainer.add(view, position);
            view.attach();
        }
        showResult(view, result, analysisView, detached);

        // A detached view is not brought to front. Otherwise showing is deferred to the event
        // queue after showResult has filled the view.
        if (!view.isDetached()) {
            EventQueue.invokeLater(() -> viewContainer.show((Dockable) view));
        }
    }

    protected void configure(ActionSettings filter) {}

    /**
     * PARENT needs the parent to be a CallTreeNode that is not the root. Example: in root→A→B with
     * B selected, PARENT gives A's frames. With A selected, the parent is the root, whose
     * getParent() is null, so the list is empty. SELF needs the node itself to be a CallTreeNode.
     */
    private List<FrameLocation> getNodeChildren(DefaultMutableTreeNode node) {
        if (node != null) {
            Target2 scope = getScope();
            if (scope == Target2.PARENT) {
                if (node.getParent() instanceof CallTreeNode && node.getParent().getParent() != null) {
                    return ThreadTreeModel.framesOf((CallTreeNode) node.getParent());
                }
            } else if (scope == Target2.SELF && node instanceof CallTreeNode) {
                return ThreadTreeModel.framesOf((CallTreeNode) node);
            }
        }
        return Collections.emptyList();
    }

    public void clearPending() {
        // Actions with a parent do nothing here, because their views belong to the parent.
        if (parentAction == null) {
            closeView();
            for (DockableView pendingView : pendingViews) {
                disposeView(pendingView);
            }
            pendingViews.clear();
            pendingCount = 0;
        }
    }

    public void closeView() {
        if (parentAction != null) {
            parentAction.closeView();
        } else if (view != null) {
            disposeView(view);
            view = null;
        }
    }

    private void disposeView (DockableView v) {
        // Listeners are unregistered before the view leaves the container.
        v.unregisterListeners();
        DockingContainer viewContainer = getViewContainer();
        viewContainer.remove(v);
    }

    public V getView() {
        return view;
    }

    /**
     * Requires the source view's owner to be a MainWindow.
     */
    private DockingContainer getViewContainer() {
        return ((MainWindow) getSourceView().getOwner()).getViewManager().getViewContainer();
    }

    public void setSource(DockableView<? extends MainWindow> source) {
        this.source = source;
    }

    /**
     * The context entry's view takes priority over the one given to setSource.
     */
    protected DockableView<? extends MainWindow> getSourceView() {
        if (entry != null) {
            return entry.getModel().getView();
        } else {
            return source;
        }
    }

    public NodeBuilder getAnalysisView() {
        return (NodeBuilder) getSourceView();
    }

    public void updateEnabled(boolean selectionPathNonNull, boolean isRootNodeSelected, boolean forRecording, boolean hasSplitViews) {
        // Always enabled when selection is not supported. Otherwise it needs a selection and must
        // not be for a recording.
        setEnabled(!supportsSelection() || (selectionPathNonNull && !forRecording));
    }

    /**
     * Closes the current view, or disposes of a parked view only if it was in the pending set. Any
     * other view is ignored.
     */
    public void release(DockableView v) {
        if (v == view) {
            closeView();
        } else if (pendingViews.remove(v)) {
            disposeView(v);
        }
    }

    public void addView (DockableView v) {
        // keeps the view open under a numbered title; the next analysis opens a new view
        pendingViews.add(v);
        // Example: a view named X, parked when pendingCount is 1, gets the suffix built from 2
        // appended to X.
        String name = v.getName() + " {(" + (++pendingCount) + "):f:(128,128,128)}";
        v.setName(name);
        getViewContainer().updateTitle(v);
        // Clearing the reference makes the next showAnalysis create a new view instead of reusing
        // this one.
        view = null;
    }
}
