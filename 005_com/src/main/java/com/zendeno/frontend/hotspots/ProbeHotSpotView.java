/*
 * Fetches hot spots for one probe through the frontend executor and rebuilds the tree from each
 * response on the Swing thread. Expanding a hot spot row does not load its children directly.
 * Instead, loadPayloadChildren stores a Runnable keyed by probe id in pendingPayloadUpdates and
 * starts a new fetch. The map's keys, plus the ids of currently expanded rows, form the probe
 * filter of that request. When the response arrives, each matching entry is removed and run to
 * load children into the rebuilt tree. The view also contributes a show-events action to menus,
 * toolbar and popup.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.calltree.request.HotSpotFilterRequest;
import com.zendeno.core.calltree.response.PayloadHotSpotResponse;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.panels.SessionSettingsDialog;
import com.zendeno.frontend.bookmarks.SessionFilterPanel;
import com.zendeno.frontend.callstack.nodes.AbstractTimeNode;
import com.zendeno.frontend.tabs.calltree.tree.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeView;
import com.zendeno.frontend.probes2.GcTabContainer;
import com.zendeno.frontend.tabs.probes.Messages2;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.calltree.ProbeCallTreeView;
import com.zendeno.frontend.k.h.probe.HotSpotFilter;
import com.zendeno.frontend.toolbar.actions2.CallStackEventsAction;
import com.zendeno.frontend.tabs.probes.types.CallTreeType;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.ViewFilterType;
import com.zendeno.frontend.views.display.tree.HotSpotNode;
import com.zendeno.frontend.views.display.tree.PopupMenuProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ProbeHotSpotView extends BaseHotSpotView implements Messages2
{
    public static final String VIEW_KEY = "ProbeHotSpots";

    /**
     * Maps a probe id to a follow-up action. Every key is sent as part of the next request's probe
     * filter. A null value only marks the id for inclusion. A non-null Runnable is removed and run
     * when the response contains that location id. Entries whose id is absent from the response
     * stay until onActivate clears the map.
     */
    private Map<Integer, Runnable> pendingPayloadUpdates;
    /**
     * Holds the showDeferred value of the most recent fetch. The response callback reads this
     * field when it runs, not the argument of the call that issued the request.
     */
    private boolean deferredRefresh = false;
    private CallStackEventsAction showEventsAction;

    public ProbeHotSpotView(GcTabContainer context)
    {
        super(context);
        pendingPayloadUpdates = new HashMap<Integer, Runnable>();
        ((FrontendContext) getApplicationContext()).getSettingsManager().addChangeListener(this);
    }

    /**
     * Null until initializeTrackers has run.
     */
    public CallStackEventsAction getShowEventsAction() {
        return showEventsAction;
    }

    @Override
    protected void loadPayloadChildren(CallTreeNode parent, int rangeStart, int rangeEnd)
    {
        Probe2 probe = ((HotSpotNode) parent.getTree()).getProbe();
        // The Runnable runs only after the refetch has replaced the tree nodes, so the captured
        // parent is stale. It resolves the same path against the new model root and loads nothing
        // when no matching path exists.
        pendingPayloadUpdates.put(probe.getId(), () ->
        {
            TreePath treePath = getTreeWidget().buildPath(new TreePath(parent.getPath()), getModelRoot());
            if (treePath != null)
            {
                loadChildren((CallTreeNode) treePath.getLastPathComponent(), rangeStart, rangeEnd);
            }
        });
        // Refetches so that this probe's id is part of the request filter; the children are loaded
        // when the response arrives.
        reload(false, false);
    }

    @Override
    protected void refreshHotSpotRows() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getThreadTree().getModel().getTree().getModel().getRoot();
        int count = root.getChildCount();
        // With no hot spot rows, nothing is marked, no fetch is made and the executor status is
        // not refreshed.
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                HotSpotNode child = (HotSpotNode) ((CallTreeNode) root.getChildAt(i)).getTree();
                Probe2 probe = child.getProbe();
                // A null value only puts the id into the next request's filter; nothing runs for
                // it when the response arrives.
                pendingPayloadUpdates.put(probe.getId(), null);
            }
            reload(false, false);
            ((FrontendContext) getApplicationContext()).getExecutor().refreshStatus();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible)
    {
        // Becoming visible rebuilds the tree from an empty collection, leaving an empty root until
        // the next fetch fills it. Nothing happens while no model exists.
        if (visible && getThreadTree().getModel() != null)
        {
            updateNodes(Collections.emptyList(), false);
        }
    }

    /**
     * Snapshot start and finish need no handling in this view.
     */
    @Override
    public void onSnapshotStarted(GcSnapshot snapshot)
    {
    }

    @Override
    public void onSnapshotFinished(GcSnapshot snapshot)
    {
    }

    @Override
    public BasePanel asSelectionSource()
    {
        return this;
    }

    @Override
    public boolean acceptsSettings(Properties props)
    {
        return true;
    }

    @Override
    protected boolean isKnownPanel(String panelId)
    {
        return super.isKnownPanel(panelId) || panelId.equals("probeHotSpots");
    }

    @Override
    public void onActivate()
    {
        super.onActivate();
        // Removes actions queued before activation, so they are never run against the newly built
        // tree.
        pendingPayloadUpdates.clear();
    }

    @Override
    protected void reload(boolean showDeferred, boolean fromSnapshot)
    {
        // The fromSnapshot flag is ignored; every reload becomes a fresh fetch with the same
        // deferred flag.
        fetchHotSpots(showDeferred);
    }

    @Override
    public synchronized void fetchHotSpots(boolean showDeferred)
    {
        // A fetch is skipped entirely while busy or disposed, and pending entries stay queued for
        // a later one.
        if (isBusy() || isDisposed())
        {
            return;
        }
        if (!FrontendApplication.getInstance().isSilent())
        {
            ((FrontendContext) getApplicationContext()).getSettingsManager().refreshSettings();
        }
        // Null when no thread tree model exists yet; the request then carries a null probe filter.
        List<Integer> probeFilter = collectExpandedLocationIds();
        String probeName = getProbeName();
        // Without a probe name, no request is sent and deferredRefresh keeps its previous value.
        if (probeName != null)
        {
            GcTabContainer settings = checkInitialized();
            HotSpotFilterRequest request = new HotSpotFilterRequest(getSelectionManager().getAggregation(),
                    getProbeStatistics().getThreads(), getFilterState().getSortOrder(), probeName,
                    probeFilter, settings.getSessionKey());
            // The class filter of the call tree view is forwarded only when that view exists and
            // its filter panel is in CLASSES mode.
            if (settings.hasView(CallTreeType.class))
            {
                ProbeCallTreeView callTreeView = (ProbeCallTreeView) settings.getView(
                        CallTreeType.class);
                if (callTreeView != null)
                {
                    SessionFilterPanel panel = callTreeView.getFilterPanel();
                    if (panel.getViewType() == ViewFilterType.CLASSES)
                    {
                        request.setFilterSpec(panel.createFilterSpec());
                    }
                }
            }
            ((FrontendContext) getApplicationContext()).getExecutor().execute(CommandType.PAYLOAD_HOTSPOT_UPDATE,
                    buildRequest(request), getProbeConfig().getHotspotsKey(),
                    PayloadHotSpotResponse.class, response -> {
                // Tree changes are posted to the Swing thread, since Swing components must be
                // modified there.
                SwingUtils.runLater(() ->
                {
                    // If payload recording is off for this probe, a prompt with the profiling icon
                    // replaces the tree and the response nodes are not shown.
                    if (!((FrontendContext) getApplicationContext()).getSessionState().isProfiled(getProbeIndex()))
                    {
                        getThreadTree().showMessage(ProbeMessages.getString("enable.payload.recording.label"),
                                SessionSettingsDialog.profilingIcon);
                    } else {
                        setThreadSelection(getProbeStatistics());
                        Collection<HotspotValue> nodes = response.getNodes();
                        updateNodes(nodes, deferredRefresh);
                        for (HotspotValue node : nodes) {
                            // Each Runnable runs after updateNodes, so it can find the rebuilt
                            // rows; only ids present in the response are consumed.
                            Runnable update = pendingPayloadUpdates.remove(node.getLocationId());
                            if (update != null) {
                                update.run();
                            }
                        }
                    }
                    // Reached in both branches, so the wait cursor is cleared once the response is
                    // handled.
                    clearWaitCursor();
                });
            });
            // Assigned after the request is queued; the callback uses whatever value this field
            // holds when it runs.
            deferredRefresh = showDeferred;
        }
    }

    // Marks the hot spots whose rows are expanded so that their payload children are fetched again
    private synchronized List<Integer> collectExpandedLocationIds()
    {
        ThreadTreeView threadView = getThreadTree().getModel();
        if (threadView == null)
        {
            return null;
        }
        DefaultMutableTreeNode threadRoot = (DefaultMutableTreeNode) threadView.getTreeModel().getRoot();
        JTree tree = threadView.getTree();
        int count = threadRoot.getChildCount();
        // Only direct children of the root, the hot spot rows, are checked; expanded nodes deeper
        // down add no ids.
        for (int i = 0; i < count; i++)
        {
            AbstractTimeNode threadNode = (AbstractTimeNode) threadRoot.getChildAt(
                    i);
            TreePath treePath = new TreePath(threadNode.getPath());
            if (tree.isExpanded(treePath))
            {
                CallTreeNode2 node = threadNode.getTree();
                if (node instanceof HotSpotNode)
                {
                    Probe2 probe = ((HotSpotNode) node).getProbe();
                    pendingPayloadUpdates.put(probe.getId(), null);
                }
            }
        }
        // The list holds every key in the map, including ids queued earlier by loadPayloadChildren
        // or refreshHotSpotRows, not only expanded rows. It is a copy, so later map changes do not
        // alter the request.
        return new ArrayList<Integer>(pendingPayloadUpdates.keySet());
    }

    @Override
    public String getViewId()
    {
        return VIEW_KEY;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        ((FrontendContext) getApplicationContext()).getSettingsManager().refreshSettings();
    }

    @Override
    protected void initializeTrackers()
    {
        super.initializeTrackers();
        // Created after the inherited trackers. addLegend, addToolbar and onTreeChanged use it
        // without a null check, so they require this method to have run first.
        showEventsAction = new CallStackEventsAction(this);
    }

    @Override
    protected void addLegend(MenuBuilder menuBuilder) {
        super.addLegend(menuBuilder);
        menuBuilder.addAction(showEventsAction, MenuBuilder.PRIORITY_LOWEST);
    }

    @Override
    protected void addToolbar(ToolBarBuilder toolBar) {
        super.addToolbar(toolBar);
        toolBar.addPlainButton(showEventsAction, ToolBarBuilder.PRIORITY_MEDIUM);
    }

    @Override
    protected PopupMenuProvider createHotSpotRenderer() {
        // Popup menus of this view therefore also offer the show-events action.
        return new com.zendeno.frontend.hotspots.ProbeHotSpotDetailView(this);
    }

    @Override
    public void onTreeChanged(boolean hasChanged, JTree tree)
    {
        super.onTreeChanged(hasChanged, tree);
        showEventsAction.setEnabled(Messages2.isShowEventsEnabled(tree));
    }

    @Override
    public void openSelectedHotSpot() {
        TreePath path = getTree().getSelectionPath();
        if (path != null) {
            // With no selected row nothing is opened; otherwise a HotSpotFilter view for the
            // selected path is added to the container.
            GcTabContainer host = checkInitialized();
            host.addView(new HotSpotFilter(path, host.getFrontend()));
        }
    }
}
