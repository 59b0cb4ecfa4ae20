/*
 * Abstract base for a call-tree view on top of CpuTreeView. It wires a tracking toolbar and a
 * session warning panel into the view's init, layout, reset and deactivate hooks. Tree updates,
 * view-mode changes, reload() and state loading all go through reloadTree, which hands the fetch
 * to the subclass's loadTree; restoring a memento calls loadTree directly with the memento's root.
 * Child nodes are fetched lazily: requestNode wraps the node id, count and level in a TreeRequest
 * for the subclass's requestTree. The view is its own CallTreeContext and view-mode listener, and
 * its mementos are CallTreeMemento instances so state can be stored, cleared and reapplied around
 * a reload.
 */
package com.zendeno.frontend.calltree.view;

import com.welneria.framework.gui.menu.LayoutLevels;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.config.tasks.ProgressHandle;
import com.zendeno.config.views.SettingsBase;
import com.zendeno.config.views.TraceViewSettings;
import com.zendeno.settings.option.TimeDisplayUnit;
import com.zendeno.core.data.CommandType;
import com.zendeno.core.data.request.TreeRequest;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.tree.AggregationLevel;
import com.zendeno.frontend.common.tree.InfoEntry;
import com.zendeno.frontend.common.tree.NodeInfo;
import com.zendeno.frontend.common.tree.controls.ControlPanel;
import com.zendeno.frontend.common.tree.controls.ViewModeEvent;
import com.zendeno.frontend.common.tree.nodes.LazyNode;
import com.zendeno.frontend.common.tree.nodes.TreeDescriptor;
import com.zendeno.frontend.dialogs.views.SettingsPanel;
import com.zendeno.frontend.dialogs.views.ViewSettingsPanel;
import com.zendeno.frontend.views.ViewContainer;
import com.zendeno.frontend.views.calltree.actions.SelectorAction;
import com.zendeno.frontend.analysis.actions.AnalysisAction;
import com.zendeno.frontend.views.calltree.threadtree.CpuTreeView;
import com.zendeno.frontend.threadtree.SessionWarningPanel;
import com.zendeno.frontend.threadtree.ThreadTreeTimeMemento;
import com.zendeno.frontend.calltree.tracking.CallTreeContext;
import com.zendeno.frontend.views.calltree.tracking.NodeLoader;
import com.zendeno.frontend.calltree.tracking.RemovedNodesPanel;
import com.zendeno.frontend.calltree.tracking.ResetRootPanel;
import com.zendeno.frontend.views.calltree.tracking.ThreadTreeMemento;
import com.zendeno.frontend.calltree.tracking.ThreadTreeModel;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;
import com.zendeno.frontend.calltree.tracking.ThreadViewController;
import com.zendeno.frontend.views.calltree.tracking.TrackedTree;
import com.zendeno.frontend.views.calltree.tracking.TreeController;
import com.zendeno.frontend.removal.RemovalSelection;
import com.zendeno.frontend.views.calltree.tracking.toolbar.TrackingToolbar;

import java.util.List;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class CallTreeViewBase extends CpuTreeView implements ThreadViewController.ViewModeListener, CallTreeContext {

    /**
     * Created in initActions; deactivate, addToolActions and getToolbar dereference it, so
     * initActions must run before any of them.
     */
    private TrackingToolbar toolbar;
    /**
     * Created in initComponents and docked by layoutComponents; reset clears its messages, so
     * initComponents must run before reset.
     */
    private SessionWarningPanel warningPanel;


    public CallTreeViewBase(ViewContainer container) {
        super(container);
    }

    protected SessionWarningPanel getWarningPanel() {
        return warningPanel;
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // The toolbar is disabled only after the superclass has finished its own deactivation.
        toolbar.setEnabled(false);
    }

    @Override
    public void requestChildren(DefaultMutableTreeNode node) {
        // Only LazyNode instances go to the lazy loader; any other node is left unchanged.
        if (node instanceof LazyNode) {
            getLazyLoader().loadChildren(node);
        }
    }

    @Override
    public TraceViewSettings getTraceSettings() {
        return getSettingsHolder().getCurrentSettings();
    }

    @Override
    public void reset() {
        super.reset();
        warningPanel.clearMessages();
    }

    @Override
    protected void updateTree() {
        reloadTree(false, true);
    }

    /**
     * Synchronized on the view, like requestNode, so a reload and a node request never run at the
     * same time. It does nothing once the view is disposed or while the session reports no data.
     * For example, reload() passes (false, false): it keeps the current root and selection and is
     * not treated as a settings change.
     */
    public synchronized void reloadTree(boolean forServerSideRequest, boolean changingViewSettings) {
        if (!isDisposed() && ((FrontendContext) getContext()).getSessionInfo().isDataAvailable()) {
            // a null root makes the subclass load the tree from scratch
            loadTree(changingViewSettings, forServerSideRequest ? null : getCurrentRoot(), getSelectedCallTrees());
        }
    }

    @Override
    public void updateController() {
        // Pushes the selected threads, the removals from the tree state and the class filter text
        // into the controller, in that order.
        ThreadViewController graphModel = getThreadViewController();
        graphModel.setThreads(getSelectedThreads());
        graphModel.setRemovalSelection(getTreeState().getRemovals());
        graphModel.applyFilterText(getSelectedName());
    }

    private String getSelectedName() {
        // Filter text applies only at the CLASSES aggregation level; at any other level an empty
        // string goes to the controller.
        if (getFilterSettings().getAggregationLevel() == AggregationLevel.CLASSES) {
            return getFilterSettings().getFilterText();
        } else {
            return "";
        }
    }

    @Override
    public List<ObjectLocation> getSelectedThreads() {
        return getThreadSelection();
    }

    @Override
    public RemovalSelection getRemovalSelection() {
        return getTreeState().getRemovals();
    }

    /**
     * A null root means a full load. The selection may be null, as restoreMemento passes.
     */
    protected abstract void loadTree(boolean changingViewSettings, CallTree root, List<CallTree> selection);

    /**
     * The int result is returned unchanged by requestNode.
     */
    protected abstract int requestTree(TreeRequest request);

    /**
     * Called once for each node loader built in createNodeLoader, so each loader gets its own tree
     * source.
     */
    protected abstract CommandType createTreeSource();

    @Override
    protected void clearTracking() {
        super.clearTracking();

        // After the superclass clears tracking, the model of each tracked tree is emptied as well.
        for (TrackedTree ctt : getTrackingModel().getTrackedTrees()) {
            ctt.getModel().clear();
        }
    }

    @Override
    public boolean loadState(Properties socketProperties, ProgressHandle cancelable) {
        // The loading flag stays raised while the superclass restores state. After that the tree
        // is reloaded as a settings change, and the loaded state is applied on top of the new
        // tree.
        setLoading(true);

        if (!super.loadState(socketProperties, cancelable)) {
            return false;
        }

        setLoading(false);
        reloadTree(false, true);
        applyLoadedState();
        return true;
    }

    @Override
    public NodeInfo getNodeInfo(DefaultMutableTreeNode node) {
        return createNodeInfo(node);
    }

    @Override
    protected NodeLoader createNodeLoader(ThreadTreeNode radialNode) {
        // The display unit is read from the current trace settings when the loader is created and
        // cast to TimeDisplayUnit.
        return new CallTreeNodeLoader(radialNode, createTreeSource(),
                (TimeDisplayUnit) getTraceSettings().getDisplayUnit());
    }

    @Override
    protected void addHeaderEntries(List<InfoEntry> l) {
        super.addHeaderEntries(l);
        // Reset-root entries come from the selected threads and root call tree, and removed-node
        // entries from the tree state's removals. Both are appended after the superclass entries.
        ResetRootPanel.addResetRootEntries(l, getSelectedThreads(), getRootCallTree());
        RemovedNodesPanel.addRemovedEntries(l, getTreeState().getRemovals());
    }

    @Override
    protected void initActions() {
        super.initActions();
        toolbar = new TrackingToolbar();
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        warningPanel = new SessionWarningPanel((FrontendContext) getContext());
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        warningPanel.addTo(this);
    }

    @Override
    protected void addViewActions(MenuBuilder menuBuilder) {
        super.addViewActions(menuBuilder);

        SelectorAction fhb = getSelectorAction();

        // The selector action is optional. When it is present, it is added with a separator at
        // selectorIndex.
        if (fhb != null) {
            menuBuilder.add(fhb, selectorIndex);
            menuBuilder.addSeparator(selectorIndex);
        }
    }

    @Override
    protected void addToolActions(MenuBuilder menuBuilder) {
        // The tracking toolbar is added to the SECONDARY group before the superclass adds its tool
        // actions.
        menuBuilder.add(toolbar, MenuBuilder.SECONDARY);
        super.addToolActions(menuBuilder);
    }

    @Override
    protected void addMenuItems(LayoutLevels layoutLevels) {
        super.addMenuItems(layoutLevels);

        SelectorAction fhb = getSelectorAction();
        if (fhb != null) {
            // The selector is inserted at PRIORITY_NORMAL + 50, with a spacer prepended at the
            // same priority.
            layoutLevels.insert(fhb, LayoutLevels.PRIORITY_NORMAL + 50);
            layoutLevels.prependSpacer(LayoutLevels.PRIORITY_NORMAL + 50);
        }
    }

    @Override
    public TrackingToolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected SettingsPanel createSettingsPanel() {
        return new ViewSettingsPanel((FrontendContext) getContext());
    }

    @Override
    protected TreeDescriptor createDescriptor() {
        return new CallTreeDescriptor(this);
    }

    @Override
    public TreeCellRenderer createCellRenderer() {
        return new CallTreeCellRenderer(this);
    }

    @Override
    public boolean isInverted() {
        return false;
    }

    @Override
    public CallTreeContext getCallTreeContext() {
        return this;
    }

    @Override
    protected boolean hasTimeValues() {
        return true;
    }

    @Override
    protected synchronized int requestNode(ThreadTreeNode node, int level, int count) {
        return requestTree(new TreeRequest(getNodeId(node), count, level));
    }

    @Override
    protected void setModel(ThreadTreeModel model) {
        super.setModel(model);
    }

    @Override
    protected boolean isPercentageFilterEnabled() {
        return getTraceSettings().isThresholdActive();
    }

    @Override
    protected float getPercentageFilter() {
        return getTraceSettings().getThreshold();
    }

    @Override
    public ThreadViewController.ViewModeListener getViewModeListener() {
        return this;
    }

    @Override
    public void viewModeChanged(ViewModeEvent viewModeEvent) {
        storeState();
        clearView();
        applyState(getStoredState());
        if (!isUpdating()) {
            reloadTree(false, false);
        }
    }

    @Override
    protected ControlPanel getControlPanel() {
        return getViewPanel().getControls();
    }

    @Override
    public void reload() {
        reloadTree(false, false);
    }

    @Override
    protected boolean hasThreadStatus() {
        return true;
    }

    @Override
    protected ThreadTreeTimeMemento createMemento() {
        return new CallTreeMemento(this);
    }

    public CallTreeMemento getCallTreeMemento() {
        // The cast depends on the superclass memento having come from createMemento, which always
        // builds a CallTreeMemento.
        return (CallTreeMemento) super.getMemento();
    }

    @Override
    protected void restoreMemento(ThreadTreeMemento memento) {
        // After the superclass restores its part, the tree is reloaded rooted at the memento's
        // root with no selection, not as a settings change.
        super.restoreMemento(memento);
        loadTree(false, memento.getRoot(), null);
    }

    @Override
    protected boolean isRestorable() {
        return true;
    }

    @Override
    public TreeController createController(JTree tree) {
        return new CallTreeController(this, tree);
    }

    @Override
    protected boolean isFlat() {
        return false;
    }

    @Override
    public void setAnalysisActions(List<AnalysisAction> analysisActions) {
        applyAnalysisActions(analysisActions);
    }

    @Override
    public ThreadTreeTimeMemento getMemento() {
        // getMemento and getCurrentMemento both return the same cast CallTreeMemento.
        return getCallTreeMemento();
    }

    @Override
    public SettingsBase getViewSettings() {
        return getTraceSettings();
    }

    @Override
    public ThreadTreeMemento getCurrentMemento() {
        return getCallTreeMemento();
    }

    @Override
    protected ThreadTreeMemento newMemento() {
        // Delegates to createMemento, so new mementos are also CallTreeMemento instances.
        return createMemento();
    }


}
