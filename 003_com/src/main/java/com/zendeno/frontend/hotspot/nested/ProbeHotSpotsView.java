/*
 * Shows probe hot spots as a nested tree view and keeps that view in step with the backend.
 * refresh collects the ids of expanded top-level probe nodes and any queued ids from
 * pendingActions, then sends one PAYLOAD_HOTSPOT_UPDATE request. The reply is handled on the Swing
 * thread. If payload recording is off, the view shows a hint. Otherwise it installs the returned
 * hot spots and runs the action queued for each returned probe. queueExpand and resetHotSpots add
 * entries to that map and call reload, which always ends in refresh.
 */
package com.zendeno.frontend.hotspot.nested;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.actions.ActionMenu;
import com.welneria.framework.gui.actions.ActionToolbar;
import com.zendeno.core.comm.Commands;
import com.zendeno.core.comm.requests.ProbeHotspotRequest;
import com.zendeno.core.comm.responses.PayloadHotspotResponse;
import com.zendeno.core.data.NodeData;
import com.zendeno.core.data.ProbeData;
import com.zendeno.core.state.ViewState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.base.Icons;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.frontend.export.ViewMode;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.ProbeTreeNode;
import com.zendeno.frontend.views.common.NestedViewTableModel;
import com.zendeno.frontend.views.common.tree.CallTreeNode;
import com.zendeno.frontend.calltree.TreeViewState;
import com.zendeno.frontend.probeview.EventTreeView;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.ProbeViewContainer;
import com.zendeno.frontend.views.probeview.events.EventsView;
import com.zendeno.frontend.views.probeview.navigation.ProbeHotSpotsForPathsAction;
import com.zendeno.frontend.views.probeview.tables.AbstractProbeTableView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ProbeHotSpotsView extends AbstractNestedHotSpotView implements EventTreeView
{
    public static final String VIEW_NAME = "ProbeHotSpots";

    /**
     * Null when the view configuration does not support events; every user checks for null before
     * adding or enabling it.
     */
    private ShowEventsAction events;
    /**
     * Clear flag passed to setHotSpots. The response handler reads the field when it runs, and
     * refresh stores its own clear argument only after the request has been sent.
     */
    private boolean clearExisting = false;
    // probe ids whose hot spots are requested, with an optional action to run when they arrive
    private Map<Integer, Runnable> pendingActions = new HashMap<>();

    public ProbeHotSpotsView(ProbeViewContainer g) {
        super(g);
        setTitle(ProbeMessages.getString("probe.hot.spots.view.title"));
    }

    public ShowEventsAction getEvents()
    {
        return events;
    }

    @Override
    public String getViewName()
    {
        return VIEW_NAME;
    }

    /**
     * Asks the data store for an update after the base activation, so the view gets current data
     * when it is shown.
     */
    public void activate() {
        super.activate();
        ((FrontendSession) getSession()).getDataStore().requestUpdate();
    }

    protected void createActions() {
        super.createActions();
        if (getViewConfig().isEventsSupported())
        {
            events = new ShowEventsAction(this);
        }
    }

    protected void addMenuActions(ActionMenu menu)
    {
        super.addMenuActions(menu);
        if (events != null)
        {
            menu.add(events, ActionMenu.PRIORITY_HIGH);
        }
    }

    protected void addToolbarActions(ActionToolbar layoutConstraint)
    {
        super.addToolbarActions(layoutConstraint);
        if (events != null)
        {
            layoutConstraint.add(events, ActionToolbar.SECTION_VIEW);
        }
    }

    public boolean isSupported()
    {
        return getViewConfig().isHotSpotsEnabled();
    }

    protected NodeMenuBuilder createMenuBuilder() {
        return new ProbeHotSpotsMenuBuilder(this);
    }

    public void selectionChanged(boolean isCallTreeSelection, JTree tree) {
        super.selectionChanged(isCallTreeSelection, tree);
        if (events != null)
        {
            // Enabled only when the tree allows showing events and at least one node is selected.
            events.setEnabled(EventTreeView.isShowEventsEnabled(tree) && hasSelection(tree));
        }
    }

    /**
     * Accepts any properties without reading them; returning true reports success.
     */
    public boolean loadProperties(Properties properties) {
        return true;
    }

    protected boolean handlesCommand(String method) {
        // Adds the probeHotSpots command to the commands the base view handles.
        return super.handlesCommand(method) || method.equals("probeHotSpots");
    }

    /**
     * Queues an expansion for the probe behind node, then reloads. The tree is rebuilt when the
     * hot spots arrive, so the runnable resolves node's path again in the new result tree and
     * expands only if the path is still found. node must carry a ProbeTreeNode, or the cast
     * throws.
     */
    protected void queueExpand(CallTreeNode node, final int rootViewID, final int valueType) {
        pendingActions.put(((ProbeTreeNode)node.getNodeData()).getProbe().getId(), (Runnable)() -> {
            TreePath findTreePath = ProbeHotSpotsView.this.getPathResolver().buildPath(new TreePath(node.getPath()), ProbeHotSpotsView.this.getResultTree());
            if (findTreePath != null) {
                ProbeHotSpotsView.this.expand((CallTreeNode)findTreePath.getLastPathComponent(), rootViewID, valueType);
            }
        });
        this.reload(false, false);
    }

    public ExportContext getViewDescriptor()
    {
        return this;
    }

    /**
     * Opens hot spots for the selected tree paths through the container's probe view; with no
     * selection nothing happens.
     */
    public void updateView()
    {
        TreePath[] selectedTreePaths = getTree().getSelectionPaths();
        if (selectedTreePaths != null)
        {
            ProbeViewContainer probeViewGrid = this.getContainer();
            ProbeHotSpotsForPathsAction action = new ProbeHotSpotsForPathsAction(Arrays.asList(selectedTreePaths), probeViewGrid.getProbeView(), true,
                    getThreadSelection(), null);
            probeViewGrid.performAction(action);
        }
    }

    /**
     * Drops queued expansions, so no stale action runs when a later response arrives.
     */
    public void reset() {
        super.reset();
        this.pendingActions.clear();
    }

    public void applyView(ViewState state)
    {
    }

    public void updateSettings(ViewState state)
    {
    }

    /**
     * Only clear is used; the second flag is ignored.
     */
    protected void reload(boolean clear, boolean b) {
        refresh(clear);
    }

    public synchronized void refresh(final boolean clear) {
        // A closed or suspended view sends no request and leaves queued actions in place for a
        // later refresh.
        if ((this.isClosed()) || (this.isUpdateSuspended())) {
            return;
        }

        // In batch mode no data store update is requested.
        if (!FrontendApplication.getInstance().isBatchMode())
        {
            ((FrontendSession) getSession()).getDataStore().requestUpdate();
        }

        // This is null when the tree has no view state, and it is passed to the request unchanged.
        List<Integer> probeIDs = collectExpandedProbeIds();
        String probe = getProbeKey();
        // Without a probe key nothing is requested, and clearExisting keeps its old value.
        if (probe != null) {
            ProbeViewContainer c = this.getContainer();
            ProbeHotspotRequest hotSpotsForProbeAction = new ProbeHotspotRequest(
                    getThreadSelector().getSelectedThreads(), getAggregationChooser().getLevel(), getThreadStatusChooser().getStatus(), probe, probeIDs,
                    c.getCallRecords());
            // The class selection from the events view narrows the request only when that view is
            // active, its instance exists and its table is in class mode.
            if (c.hasActiveView(EventsView.class))
            {
                AbstractProbeTableView nestedThreadPlotView = (AbstractProbeTableView) c.getViewInstance(EventsView.class);
                if (nestedThreadPlotView != null)
                {
                    NestedViewTableModel tableModel = nestedThreadPlotView.getTableModel();
                    if (tableModel.getViewMode() == ViewMode.CLASSES)
                    {
                        hotSpotsForProbeAction.setClassSelection(tableModel.getSelectedClasses());
                    }
                }
            }

            ((FrontendSession) getSession()).getConnection()
                    .execute(Commands.PAYLOAD_HOTSPOT_UPDATE, prepareRequest(hotSpotsForProbeAction),
                            this.getViewConfig().getRequestTimeout(), PayloadHotspotResponse.class,
                            response -> SwingLafUtils.runLater(() -> {
                                // When payload recording is off for this probe, only a hint is
                                // shown and the queued actions stay in the map.
                                if (!((FrontendSession) ProbeHotSpotsView.this.getSession()).getRecordingState().isPayloadRecordingEnabled(getProbeDescriptor())) {
                                    getTreePanel().showMessage(ProbeMessages.getString("enable.payload.recording.label"), Icons.RECORDING);
                                } else {
                                    ProbeHotSpotsView.this.getContainer().getContext().setRecordingInfo(response.getRecordingInfo());
                                    ProbeHotSpotsView.this.updateAggregation(ProbeHotSpotsView.this.getAggregationChooser());
                                    Collection<ProbeData> aggregatedNodes = response.getHotspots();
                                    ProbeHotSpotsView.this.setHotSpots(aggregatedNodes, clearExisting);

                                    // Each returned probe removes its entry. Null entries from
                                    // collectExpandedProbeIds are simply dropped. Runnables from
                                    // queueExpand run after setHotSpots, so their paths resolve
                                    // against the new tree. Probes missing from the response keep
                                    // their entries.
                                    for (ProbeData probeData : aggregatedNodes) {
                                        Runnable action = pendingActions.remove(probeData.getProbeId());
                                        if (action != null) {
                                            action.run();
                                        }
                                    }
                                }
                                // Called on both branches, so the view always leaves its updating
                                // state.
                                ProbeHotSpotsView.this.updateFinished();
                            }));
            clearExisting = clear;
        }
    }

    public void dataChanged() {
        // Refreshes the thread list before the base class reacts to the change.
        getThreadSelector().refreshThreads();
        super.dataChanged();
    }

    /**
     * Adds a null entry for each expanded direct child of the root that wraps a probe, and returns
     * every pending id. Example: expanded probes 4 and 7 plus a queued id 9 give ids 4, 7 and 9,
     * in the map's iteration order.
     */
    private synchronized List<Integer> collectExpandedProbeIds() {
        TreeViewState dueTo = this.getTreePanel().getTreeViewState();
        if (dueTo == null) {
            return null;
        }

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) dueTo.getModel().getRoot();
        JTree tree = dueTo.getTree();
        int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            CallTreeNode child = (CallTreeNode) root.getChildAt(i);
            if (tree.isExpanded(new TreePath(child.getPath()))) {
                NodeData node = child.getNodeData();
                if (node instanceof ProbeTreeNode) {
                    pendingActions.put(((ProbeTreeNode)node).getProbe().getId(), null);
                }
            }
        }

        return new ArrayList<>(pendingActions.keySet());
    }

    public void setActive(boolean active) {
        if (active && this.getTreePanel().getTreeViewState() != null) {
            // Reactivation with an existing tree state passes an empty collection to setHotSpots
            // without clearing.
            setHotSpots((Collection) Collections.emptyList(), false);
        }
    }

    /**
     * Requires a tree view state, and requires every root child to wrap a ProbeTreeNode. Marks all
     * top-level probes for reload, refreshes, then asks the connection to trigger an update. An
     * empty tree does nothing.
     */
    protected void resetHotSpots() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.getTreePanel().getTreeViewState().
                getTree().getModel().getRoot();
        int childCount = rootNode.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                ProbeTreeNode node = (ProbeTreeNode) ((CallTreeNode) rootNode.getChildAt(i)).getNodeData();
                pendingActions.put(node.getProbe().getId(), null);
            }

            reload(false, false);

            ((FrontendSession)getSession()).getConnection().triggerUpdate();
        }
    }
}
