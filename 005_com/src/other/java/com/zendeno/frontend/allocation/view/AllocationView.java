/*
 * Base class for the heap walker allocation views. It shares state with an AllocationController
 * (aggregation level, selected nodes and the loaded flag) and remembers which query generation the
 * shown tree belongs to. Subclasses supply the step, the query, reload and the view id. A reload
 * sends a request through the session. showTree then records the generation and pushes the current
 * selection back to the controller, while loadTree takes over a new tree only after a reset.
 */
package com.zendeno.frontend.allocation.view;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.request.params.Query;
import com.zendeno.frontend.allocation3.AbstractAllocationTreeView;
import com.zendeno.frontend.allocation3.AllocationTreeNode;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerCache;
import com.zendeno.frontend.heap.selection.SelectionStep;
import com.zendeno.frontend.heapwalker.views.AllocationController;
import com.zendeno.frontend.sections.HeapWalkerSection;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.settings.DiffViewSettings;
import com.zendeno.view.settings.ScaledViewSettings;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.TreePath;

public abstract class AllocationView extends AbstractAllocationTreeView {
    private AllocationController walker;
    /**
     * True at start, after resetState and after setRefreshNeeded(true); loadTree sets it to
     * whether the root it received was null.
     */
    private boolean snapshotCleared = true;

    /**
     * -1 means no tree is tied to a query generation; showTree sets it to the session's
     * generation, and subclasses compare the two in reload.
     */
    protected int generation = -1;
    private JButton toolbarButton;

    public AllocationView(AllocationController walker, HeapWalkerSection section, String title) {
        super(section, AllocationController.createSession(section));
        this.walker = walker;
        setTitle(title);
    }

    /**
     * Also invalidates the generation, so the next reload sends a request.
     */
    public void setRefreshNeeded(boolean refreshNeeded) {
        snapshotCleared = refreshNeeded;
        generation = -1;
    }

    @Override
    public AggregationLevel getAggregationLevel() {
        return walker.getAggregationLevel();
    }

    @Override
    public void setAggregationLevel(AggregationLevel l) {
        walker.setAggregationLevel(l);
    }

    @Override
    public synchronized void loadTree(CallTreeNode2 root) {
        // a non-empty tree is only taken over after a reset, otherwise the view is just marked as loaded
        if (root != null && !snapshotCleared) {
            walker.setLoaded(true);
            return;
        }
        // Example: after a reset, a non-null root is loaded and the flag drops to false, so later
        // non-null roots only mark the view as loaded; a null root raises the flag again.
        snapshotCleared = root == null;

        super.loadTree(root);
    }

    protected int currentGeneration() {
        return walker.getSession().getState().getQueryState().getGeneration();
    }

    @Override
    public synchronized void showTree(CallTreeNode2 root, boolean isOutgoingCalls, List<ObjectLocation> siteEvents) {

        // The loaded flag simply follows whether a root arrived.
        walker.setLoaded(root != null);

        if (root != null) {
            generation = currentGeneration();
        } else {
            generation = -1;
        }

        super.showTree(root, isOutgoingCalls, siteEvents);

        // Runs after super.showTree so the selection is read from the new tree.
        updateSelectedNodes();

    }

    public void valueChanged(final TreeSelectionEvent e) {
        updateSelectedNodes();
    }

    protected void updateSelectedNodes() {
        AllocationTreeNode[] additional = null;
        TreePath[] paths = getViewPanel().getPanel().getTree().getSelectionPaths();
        List<AllocationTreeNode> nodes = new ArrayList<>();
        if (paths != null) {
            for (TreePath p : paths) {
                CallTreeNode n = (CallTreeNode) p.getLastPathComponent();
                // Only AllocationTreeNode rows whose getCallSites() is true are passed on.
                if (n instanceof AllocationTreeNode && ((AllocationTreeNode) n).getCallSites()) {
                    nodes.add((AllocationTreeNode) n);
                }
            }
        }

        if (nodes.size() > 0) {
            additional = nodes.toArray(new AllocationTreeNode[0]);
        }

        // Receives null rather than an empty array when no row qualifies.
        walker.setSelectedNodes(additional);
    }

    public CumulateSettings getDataSet() {
        return getViewSettings().getCumulateSettings();
    }

    @Override
    protected boolean isCollapsible() {
        return false;
    }

    @Override
    protected NodeContextMenu createContextMenu() {
        return new AllocationViewSettingsPanel(this);
    }

    public abstract SelectionStep createStep();

    public abstract Query createQuery();

    public abstract void reload(boolean forced);

    public abstract String getViewId();

    public AllocationController getWalker() {
        return walker;
    }

    protected DescriptionContext getSettings() {
        return getWalker().getSession().getState();
    }

    @Override
    protected void onNodeActivated() {
        walker.refreshView();
    }

    @Override
    protected String getDescriptionIdentifier() {
        return walker.getSession().getState().getDescription().getIdentifier();
    }

    @Override
    public boolean isHeapWalkerView() {
        return true;
    }

    @Override
    protected void detach() {
    }

    protected int queryGeneration() {
        return walker.getSession().getState().getQueryState().getGeneration();
    }

    protected HeapWalkerCache getDisplayOptions() {
        return walker.getSession().getState().getCache();
    }

    @Override
    protected boolean supportsClassFilter() {
        return true;
    }

    @Override
    protected void addDescriptors(List<ItemDescriptor> list) {
        walker.addDescriptors(list);
        // The aggregation level comes after the controller's descriptors and before the inherited
        // ones, which fixes their order in the list.
        list.add(new ItemDescriptor(FrontendMessages.getMessage("aggregation.level.parameter.label"), "aggregationLevel", getAggregationLevel().getName()));

        super.addDescriptors(list);
    }

    @Override
    protected synchronized boolean writeDetails(PrintWriter pw, File dir) {
        // The controller's details are written only when the inherited write succeeds; otherwise
        // this returns false without writing them.
        if (!super.writeDetails(pw, dir)) {
            return false;
        }
        walker.writeDetails(pw, dir);

        return true;
    }

    @Override
    public ViewFilterPanel<?> getFilterPanel() {
        return null;
    }

    @Override
    protected void buildComponents() {
        super.buildComponents();

        // addToolbarButton adds this field, so buildComponents must run first or a null button is
        // added.
        toolbarButton = getToolbar().createButton(false);

    }

    public void addToolbarButton(Box buttons) {
        buttons.add(toolbarButton);
    }

    public void setActionEnabled(boolean enabled) {
        getToolbar().setEnabled(enabled);
    }

    @Override
    public void clearAndReload() {
        // This reload is not forced, so whether a request is sent depends on the subclass's
        // generation check.
        walker.clearState();
        reload(false);
    }

    public void resetState() {
        // Resets both markers, so the next reload requests data and the next non-null tree gets
        // loaded.
        this.generation = -1;
        snapshotCleared = true;
    }

    @Override
    protected boolean isLiveView() {
        return false;
    }

    @Override
    public CallTreeView getCallTreeView() {
        return null;
    }

    @Override
    public DiffViewSettings getAllocationSession() {
        return getDataSet();
    }

    @Override
    public ScaledViewSettings getScaledSettings() {
        return getDataSet();
    }
}
