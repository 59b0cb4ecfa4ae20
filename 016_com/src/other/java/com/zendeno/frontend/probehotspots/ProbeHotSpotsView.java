/*
 * Shows payload hot spots for the probe nodes of a tree, with results fetched from the profiling
 * backend and applied on the UI thread. updateHotSpots builds a PAYLOAD_HOTSPOT_UPDATE request
 * from the thread, state and scope selectors, the probe class name and a list of probe ids, then
 * fills the tree when the asynchronous result arrives. pendingRunnables, keyed by probe id, is the
 * state shared by every path. getExpandedProbeIds and refreshAllNodes add ids with no action, and
 * requestNodeAction adds an action to run later. The result callback removes each id it received
 * and runs that id's action after the tree has been refilled.
 */
package com.zendeno.frontend.probehotspots;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.toolbar.MenuModel;
import com.welneria.framework.gui.toolbar.ToolbarModel;
import com.zendeno.core.connection.RequestType;
import com.zendeno.core.connection.data.HotSpotResult;
import com.zendeno.core.connection.requests.PayloadHotSpotRequest;
import com.zendeno.core.dump.HotSpotEntry;
import com.zendeno.core.dump.NodePayload;
import com.zendeno.core.series.DumpRecorder;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.filter.FilterListener;
import com.zendeno.frontend.ui.filter.FilterType;
import com.zendeno.frontend.ui.filter.tree.ProbeNode;
import com.zendeno.frontend.ui.filter.tree.TreeRenderer;
import com.zendeno.frontend.view.common.FilterConfig;
import com.zendeno.frontend.view.common.nodes.PayloadTreeNode;
import com.zendeno.frontend.view.common.tree.TreeView;
import com.zendeno.frontend.view.common.tree.ViewNode;
import com.zendeno.frontend.view.probe.ProbeViewContext;
import com.zendeno.frontend.view.probe.ShowEventsSupport;
import com.zendeno.frontend.probe.calltree.ProbeCallTreeView;
import com.zendeno.frontend.view.probe.events.ProbeSelectionEvent;
import com.zendeno.frontend.view.probe.events.actions.ShowEventsAction;
import com.zendeno.frontend.view.probe.keys.ProbeCallTreeKey;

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

public class ProbeHotSpotsView extends ProbeViewBase implements ShowEventsSupport {
    public static final String PROBE_HOT_SPOTS_NAME = "ProbeHotSpots";
    /**
     * Read by the result callback when it runs; updateHotSpots stores its argument here only after
     * the request has been handed to the sender.
     */
    private boolean recordingEnabled = false;
    /**
     * Keys are the probe ids sent with the next request; a value is an action to run once that
     * probe's hot spots arrive, or null when the id only needs fetching.
     */
    private Map<Integer, Runnable> pendingRunnables = new HashMap<>();
    private ShowEventsAction showEventsAction;

    public ProbeHotSpotsView(ProbeViewContext context) {
        super(context);
        ((MainFrame)getFrame()).getViewRegistry().addListener(this);
    }

    public ShowEventsAction getShowEventsAction() {
        return showEventsAction;
    }

    /**
     * Defers the node action until the probe's data has been loaded. The stored action rebuilds
     * the node's path against the tree model as it is when the action runs, and does nothing if no
     * matching path is found.
     */
    @Override
    protected void requestNodeAction(ViewNode node, int x, int y) {
        ProbeNode probeNode = (ProbeNode)node.getPayload();
        pendingRunnables.put(probeNode.getProbeInfo().getId(), () -> {
            TreePath newPath = getPathBuilder().buildPath(new TreePath(node.getPath()), getTreeModel());
            if(newPath != null) {
                performNodeAction((ViewNode)newPath.getLastPathComponent(), x, y);
            }
        });
        // Triggers a request whose id list includes this probe, because getExpandedProbeIds
        // returns every key in pendingRunnables.
        updateTree(false, false);
    }

    /**
     * Queues every top-level probe node for fetching, not only the expanded ones, then flushes the
     * sender so the request goes out at once.
     */
    @Override
    protected void refreshAllNodes() {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getTreePanel().getTreeView().getTree().getModel().getRoot();
        int numProbeNodes = rootNode.getChildCount();
        // With an empty root, nothing is requested or flushed.
        if(numProbeNodes > 0) {
            for(int i = 0; i < numProbeNodes; i++) {
                ViewNode node = (ViewNode)rootNode.getChildAt(i);
                ProbeNode probeNode = (ProbeNode)node.getPayload();
                pendingRunnables.put(probeNode.getProbeInfo().getId(), null);
            }
            updateTree(false, false);
            ((MainFrame)getFrame()).getRequestSender().flush();
        }
    }

    /**
     * A true result clears the shown hot spots; the check for a tree view avoids touching a panel
     * that has not been built.
     */
    @Override
    public void handleSelectionChange(boolean result) {
        if(result && getTreePanel().getTreeView() != null) {
            setHotSpots(Collections.emptyList(), false);
        }
    }

    @Override
    public void onRecordingStarted(DumpRecorder dumpRecorder) {
    }

    @Override
    public void onRecordingStopped(DumpRecorder dumpRecorder) {
    }

    @Override
    public FilterListener getFilterListener() {
        return this;
    }

    @Override
    public boolean acceptProperties(Properties properties) {
        return true;
    }

    /**
     * Also answers to the lower-case name, besides whatever the base class matches.
     */
    @Override
    protected boolean matchesViewName(String name) {
        return super.matchesViewName(name) || name.equals("probeHotSpots");
    }

    @Override
    public void clearData() {
        super.clearData();
        pendingRunnables.clear();
    }

    /**
     * Both flags route to updateHotSpots, which uses only the first one.
     */
    @Override
    protected void updateTree(boolean b, boolean b1) {
        updateHotSpots(b);
    }

    /**
     * Synchronized so that two callers cannot build requests from the shared pending map at the
     * same time. A disposed or suspended view sends nothing, and no request is sent when there is
     * no probe class name.
     */
    @Override
    public synchronized void updateHotSpots(boolean b) {
        if(isDisposed() || isUpdateSuspended()) {
            return;
        }

        if(!FrontendApplication.getInstance().isBatchMode()) {
            ((MainFrame)getFrame()).getViewRegistry().beginUpdate();
        }
        List<Integer> selectedProbeIds = getExpandedProbeIds();
        String className = getProbeClassName();
        if(className != null) {
            ProbeViewContext context = getContext();
            PayloadHotSpotRequest request = new PayloadHotSpotRequest(getThreadSelector().getSelectedId(), getStateSelector().getValue(), getScopeSelector().getValue(), className, selectedProbeIds, context.getFilterSettings());
            // A class filter is copied from the call tree view only when that view exists and its
            // filter type is CLASSES.
            if(context.hasView(ProbeCallTreeKey.class)) {
                ProbeCallTreeView callTreeView = (ProbeCallTreeView)context.getView(ProbeCallTreeKey.class);
                if(callTreeView != null) {
                    FilterConfig filterConfig = callTreeView.getFilterConfig();
                    if(filterConfig.getFilterType() == FilterType.CLASSES) {
                        request.setClassFilter(filterConfig.getFilters());
                    }
                }
            }
            ((MainFrame)getFrame()).getRequestSender().execute(RequestType.PAYLOAD_HOTSPOT_UPDATE, prepareRequest(request), getRequestContext().getTimeout(), HotSpotResult.class, (result) -> {
                // The result handler does all of its tree and message work through
                // ComponentBinder.runLater.
                ComponentBinder.runLater(() -> {
                    // With payload recording off for this probe, only a hint is shown, and any
                    // waiting actions stay in the map.
                    if(!((MainFrame)getFrame()).getProfilingState().isPayloadEnabled(getProbeKey())) {
                        getTreePanel().showMessage("Please enable payload recording for this probe.",
                                SessionSettingsDialog.settingsProfilingIcon16);
                    }
                    else {
                        applyState(getStateSelector());
                        Collection<HotSpotEntry> entries = result.getHotSpots();
                        setHotSpots((Collection)entries, recordingEnabled);
                        // Run the node actions that were waiting for these probes.
                        for(HotSpotEntry entry : entries) {
                            // Ids not present in the result stay in the map, so the next request
                            // asks for them again.
                            Runnable runnable = pendingRunnables.remove(entry.getId());
                            if(runnable != null) {
                                runnable.run();
                            }
                        }
                    }
                    // Called on both branches, so the update always ends once the result is
                    // handled.
                    updateFinished();
                });
            });
            recordingEnabled = b;
        }
    }

    /**
     * Adds each expanded top-level probe node to the pending map, then returns every pending id.
     * The list therefore also holds ids waiting from earlier calls. Returns null when the tree
     * view is missing.
     */
    private synchronized List<Integer> getExpandedProbeIds() {
        TreeView view = getTreePanel().getTreeView();
        if(view == null) {
            return null;
        }

        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)view.getModel().getRoot();
        JTree tree = view.getTree();

        int numProbeNodes = rootNode.getChildCount();
        for(int i = 0; i < numProbeNodes; i++) {
            // Each child of the root is cast to PayloadTreeNode, but only nodes whose payload is a
            // ProbeNode are recorded.
            PayloadTreeNode node = (PayloadTreeNode)rootNode.getChildAt(i);
            TreePath path = new TreePath(node.getPath());
            if(tree.isExpanded(path)) {
                NodePayload payload = node.getPayload();
                if(payload instanceof ProbeNode) {
                    pendingRunnables.put(((ProbeNode)payload).getProbeInfo().getId(), null);
                }
            }
        }

        return new ArrayList<>(pendingRunnables.keySet());
    }

    @Override
    public String getViewName() {
        return PROBE_HOT_SPOTS_NAME;
    }

    @Override
    public void onActivated() {
        super.onActivated();
        ((MainFrame)getFrame()).getViewRegistry().beginUpdate();
    }

    /**
     * showEventsAction is created here; registerComponents, addComponents and updateTreeState all
     * dereference it.
     */
    @Override
    protected void initShowEvents() {
        super.initShowEvents();
        showEventsAction = new ShowEventsAction(this);
    }

    @Override
    protected void registerComponents(ToolbarModel registry) {
        super.registerComponents(registry);
        registry.addAction(showEventsAction, ToolbarModel.VIEW_GROUP);
    }

    @Override
    protected void addComponents(MenuModel builder) {
        super.addComponents(builder);
        builder.addItem(showEventsAction, MenuModel.VIEW_SECTION);
    }

    @Override
    protected TreeRenderer createRenderer() {
        return new ProbeHotSpotsRenderer(this);
    }

    /**
     * Enables the show-events action according to the state of the given tree.
     */
    @Override
    public void updateTreeState(boolean b, JTree tree) {
        super.updateTreeState(b, tree);
        showEventsAction.setEnabled(ShowEventsSupport.isShowEventsEnabled(tree));
    }

    /**
     * Fires a selection event for the selected path; nothing is fired when no path is selected.
     */
    @Override
    public void showSelectedEvents() {
        TreePath selectionPath = getTree().getSelectionPath();
        if(selectionPath != null) {
            ProbeViewContext context = getContext();
            context.fireEvent(new ProbeSelectionEvent(selectionPath, context.getSelectionSource()));
        }
    }
}
