/*
 * Drives an analysis from a tree selection to a docked result view. performAction turns the
 * selected node into a HotspotBase through the owner's ViewFactory, openResult resolves the result
 * in a background task and either shows an alert or passes the result to showResult, which builds,
 * registers, fills, reloads and activates the view. A root action keeps one live view plus
 * retained snapshot views; a child action with a parent forwards showResult and closeViews to it.
 * getOwner reads the context or owner field, so setContext or setOwner must run before the action
 * is used.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.docking.Dockable;
import com.welneria.framework.gui.docking.ViewRegistry;
import com.welneria.framework.gui.docking.ViewSlot;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.analysis.view.ViewFactory;
import com.zendeno.frontend.analysis.view.ViewHolder;
import com.zendeno.frontend.calltree.node.ActionContext;
import com.zendeno.frontend.ui.views.actions.base.BaseAction;
import com.zendeno.frontend.sections.BaseView;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public abstract class ResultViewAction<V extends ViewPanel<FrontendFrame> & ViewHolder, R> extends BaseAction {

    public enum ViewLoadMode {
        /**
         * NEW opens and activates a view, SNAPSHOT fills a view without adding it to the registry
         * or reloading its slot, and RELOAD re-attaches the base to the frame before resolving.
         */
        NEW, SNAPSHOT, RELOAD;

        public boolean isReload() {
            return this == RELOAD;
        }

        public boolean isNew() {
            return this == NEW;
        }

        public boolean keepsView() {
            return this != SNAPSHOT;
        }
    }

    public enum TargetScope {
        /**
         * Selects which methods of a selected method node methodsFor passes on: NONE none, SELF
         * its own, PARENT its parents'.
         */
        NONE, SELF, PARENT
    }

    private ActionContext context;

    private V view;                                                  // set only for root action
    /**
     * Retained snapshot views in insertion order; adding a holder twice keeps one entry.
     */
    private Set<ViewHolder> snapshotViews = new LinkedHashSet<>();
    /**
     * Numbers snapshot labels; reset only by reloadViews.
     */
    private int snapshotCounter = 0;
    private ResultViewAction<V, R> parentAction = null;
    private ViewPanel<? extends FrontendFrame> owner;

    protected abstract R resolveResult(HotspotBase base);

    protected abstract boolean hasResults(R result);

    protected abstract String describeResult(R result);

    protected abstract V createView(BaseView base, HotspotBase base2);

    protected abstract void populateView(V view, R result, HotspotBase base, ViewLoadMode mode);

    protected abstract TargetScope getTargetScope();

    protected abstract String getTaskTitle();

    protected ResultViewAction() {
        // Runs during construction, so a subclass override of isEnabledOnStart must not rely on
        // the subclass's own fields.
        setEnabled(isEnabledOnStart());
    }

    public void setParentAction(ResultViewAction parent_) {
        parentAction = parent_;
    }

    public void setContext(ActionContext context) {
        this.context = context;
    }

    protected ActionContext getContext() {
        return context;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a context nothing is computed, but the superclass handler still runs.
        if (context != null) {
            performAction(context.getSelectionPath());
        }
        super.actionPerformed(e);
    }

    @Override
    public void performAction(TreePath treePath) {
        performAction(ActionNode.create((DefaultMutableTreeNode) treePath.getLastPathComponent()));
    }

    public boolean isEnabledOnStart() {
        return true;
    }

    @Override
    protected void performDefault() {
        performAction((ActionNode) null);
    }

    private void performAction(ActionNode actionNode) {
        ViewFactory viewContainer = getFrame();
        ViewActionOptions options = createOptions();

        // A null base from the factory ends the action without a result or an alert.
        HotspotBase base = viewContainer.createNodeView(actionNode, methodsFor(actionNode), options);
        if (base != null) {
            openResult(base, ViewLoadMode.NEW, null);
        }
    }

    public ViewActionOptions createOptions() {
        ViewActionOptions options = new ViewActionOptions(getClass());
        configure(options);
        // Locking after configure makes any later setter call throw IllegalStateException.
        options.lock();
        return options;
    }

    public void openResult(HotspotBase hotspotBase, ViewLoadMode mode, ViewHolder viewHolder) {
        // acceptsResult is asked on the event dispatch thread, while the result itself is resolved
        // off it.
        if (!(Boolean) EdtRunner.callOnEdt(()->acceptsResult(hotspotBase))) {
            return;
        }

        // A given holder's view is reused; otherwise the live view, which may be null, in which
        // case showResult creates one.
        ViewPanel view_ = viewHolder != null? viewHolder.getDataModel(): view;
        Window parentWindow = view_ != null? view_.getOwnerWindow(): getOwner().getOwnerWindow();
        BackgroundTask.execute(()->{
            if (mode.isReload()) {
                hotspotBase.onAttach((FrontendFrame) getOwner().getTopFrame());
            }
            R result = resolveResult(hotspotBase);
            if (result == null) {
                // A null result, as computeResult gives when the query finds no call tree, is
                // reported as a missing selected node.
                showNoResultsAlert(CommonViewsMessages.getString("selected.node.not.found.message"));
            } else if (hasResults(result)) {
                showNoResultsAlert(describeResult(result));
            } else {
                if (parentAction == null) {
                    showResult(result, hotspotBase, mode, (V) view_);
                } else {
                    parentAction.showResult(result, hotspotBase, mode, (V) view_);
                }
            }
            return null;
        }, getTaskTitle(), parentWindow);
    }

    private void showNoResultsAlert(String message) {
        EdtRunner.runAndWait(()->{
            closeViews();
            // The live view is closed before the message is shown.
            Resources.showMessage(getOwner(), CommonViewsMessages.getString("analysis.without.results.alert"), message, 1);
        });
    }

    public boolean acceptsResult(HotspotBase hotspotBase) {
        return true;
    }

    public void showResult(R result, HotspotBase hotspotBase, ViewLoadMode mode, V viewToReuse) {
        ViewRegistry viewManager = getViewManager();
        EdtRunner.runAndWait(()->{
            ViewPanel view_ = viewToReuse;
            if (view_ == null) {
                // The slot is looked up from the base's view before the new view exists, and the
                // new view becomes the live view even in SNAPSHOT mode, where it is not added to
                // the registry.
                ViewSlot parent = viewManager.getSlot(hotspotBase.getView());
                view = createView((BaseView) getOwner().getContainer(), hotspotBase);
                if (mode.keepsView()) {
                    viewManager.addView(view, parent);
                }
                view.attachListener();
                view_ = view;
            }
            populateView((V) view_, result, hotspotBase, mode);
        });
        ViewPanel view_ = viewToReuse != null? viewToReuse: view;
        if (mode.keepsView()) {
            // This runs on the calling thread after the EDT block and reloads every view holder
            // sharing the shown view's slot.
            for (Dockable dockable : viewManager.getSlot((Dockable) view_).getViews()) {
                if (dockable instanceof ViewHolder) {
                    ViewHolder viewHolder = (ViewHolder) dockable;
                    viewHolder.getView().getActionBar().getView().reload();
                }
            }
        }
        // Only NEW results in a docked view are activated, queued with invokeLater behind the
        // current events.
        if (!view_.isUndocked() && mode.isNew()) {
            EventQueue.invokeLater(() -> viewManager.activate((Dockable) view_));
        }
    }

    protected void configure(ViewActionOptions options) {}

    private List<ObjectLocation> methodsFor(ActionNode actionNode) {
        if (actionNode instanceof ActionNode.MethodNode) {
            ActionNode.MethodNode classNode = (ActionNode.MethodNode) actionNode;
            TargetScope scope = getTargetScope();
            if (scope == TargetScope.PARENT) {
                return classNode.getParentMethods();
            } else if (scope == TargetScope.SELF) {
                return classNode.getSelfMethods();
            }
        }
        // Any other node type, or NONE scope, yields an empty list.
        return Collections.emptyList();
    }

    public void closeViews() {
        // A child action closes its parent's live view; snapshot views stay open either way.
        if (parentAction != null) {
            parentAction.closeViews();
        } else if (view != null) {
            disposeView(view);
            view = null;
        }
    }

    private void disposeView(ViewPanel view_) {
        view_.detach();
        getViewManager().removeView(view_);
    }

    public V getView() {
        return view;
    }

    private ViewRegistry getViewManager() {
        return ((FrontendFrame) getOwner().getTopFrame()).getSession().getViewRegistry();
    }

    public void setOwner(ViewPanel<? extends FrontendFrame> owner) {
        this.owner = owner;
    }

    protected ViewPanel<? extends FrontendFrame> getOwner() {
        // The context's panel takes precedence over an owner set with setOwner.
        if (context != null) {
            return context.getTreeHolder().getPanel();
        } else {
            return owner;
        }
    }

    public ViewFactory getFrame() {
        return (ViewFactory) getOwner();
    }

    public void updateEnabled(boolean rootNodeVisible, boolean nodeSelected, boolean isRecording, boolean b3) {
        // Actions that start disabled are always enabled here; the others need a selected node and
        // no recording, so nodeSelected true with isRecording true disables them.
        setEnabled(!isEnabledOnStart() || (nodeSelected && !isRecording));
    }

    public void closeView(ViewHolder viewHolder) {
        ViewPanel viewModel = viewHolder.getDataModel();
        // Compared by identity with the live view; a holder that is neither the live view nor a
        // retained snapshot is ignored.
        if (viewModel == view) {
            closeViews();
        } else {
            if (snapshotViews.remove(viewHolder)) {
                disposeView(viewModel);
            }
        }
    }

    public void labelSnapshot(ViewHolder viewHolder) {
        retainView(viewHolder);
        // The counter is incremented before use, so the first labelled view gets 1 appended in a
        // styled suffix.
        applyName(viewHolder.getDataModel(), viewHolder.getDataModel().getName() + " {(" + ++snapshotCounter + "):f:(128,128,128)}");
    }

    private void retainView(ViewHolder viewHolder) {
        snapshotViews.add(viewHolder);
        viewHolder.getView().getActionBar().getSummaryButton().setHidden(true);
        // Clearing the live view makes the next showResult create a fresh view instead of
        // overwriting the retained one.
        view = null;
    }

    public V takeSnapshot(R result, HotspotBase hotspotBase) {
        // With no live view, showResult creates one without registering it, since SNAPSHOT does
        // not keep views.
        showResult(result, hotspotBase, ViewLoadMode.SNAPSHOT, view);
        view.getView().getActionBar().getMergeButton().setShown(true);
        // Captured before retainView clears the live view field.
        V viewCopy = view;
        retainView(view);
        return viewCopy;
    }

    public void renameView(ViewHolder viewHolder) {
        V viewModel = (V) viewHolder.getDataModel();
        String oldName = StyledLabelUtil.toPlainText(viewModel.getName());
        String newName = new InputDialogBuilder(viewModel.getOwnerWindow())
                                      .setTitle(CommonViewsMessages.getString("rename.view.title"))
                                      .setMessage(CommonViewsMessages.getString("enter.new.view.name.label"))
                                      .setInitialValue(oldName)
                                      .setValidator((value, ok) -> {
                                          if (value.isBlank()) {
                                              Resources.showMessage(viewModel, CommonViewsMessages.getString("view.name.cannot.be.blank.alert"), null, 2);
                                              return false;
                                          }
                                          return true;
                                      }).showDialog();
        // The plain-text old name is compared, so an unchanged entry keeps the existing styled
        // name, including any snapshot suffix.
        if (!Objects.equals(newName, oldName)) {
            applyName(viewModel, StyledLabelUtil.toStyledText(newName).trim());
        }
    }

    private void applyName(ViewPanel viewModel, String name) {
        viewModel.setName(name);
        getViewManager().updateTitle(viewModel);
    }

    public void reloadViews() {
        // Only a root action owns views; child actions leave everything to the parent.
        if (parentAction == null) {
            closeViews();
            for (ViewHolder viewHolder: snapshotViews) {
                ViewPanel viewModel = viewHolder.getDataModel();
                disposeView(viewModel);
            }
            snapshotViews.clear();
            snapshotCounter = 0;
        }
    }
}
