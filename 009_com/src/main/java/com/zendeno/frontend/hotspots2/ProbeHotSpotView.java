/*
 * Requests a probe's hot spot data over the frame's connection and feeds each reply into the tree
 * built by AbstractHotSpotView. Every update goes through updateData. It sends the ids of expanded
 * and pending top-level hot spots together with the thread, level, range and class filter
 * settings, then rebuilds the tree on the EDT from the reply. The pendingNodeUpdates map links the
 * two sides: updateNodeRange and refreshExpanded put ids into it, each request sends all its keys,
 * and each reply removes the ids it contains and runs any stored expansion action. A show-events
 * action is added to the menu and toolbar.
 */
package com.zendeno.frontend.hotspots2;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.comm.params.HotSpotRequestParams;
import com.zendeno.core.comm.replies.HotSpotUpdateReply;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.HotSpotEntry;
import com.zendeno.core.session.SessionState;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.support.CommonIcons;
import com.zendeno.frontend.ui.stacktrace.FilterType;
import com.zendeno.frontend.ui.stacktrace.ViewComponent;
import com.zendeno.frontend.ui.stacktrace.tree.ContextMenuProvider;
import com.zendeno.frontend.ui.stacktrace.tree.HotSpotRootNode;
import com.zendeno.frontend.views.calltree.HotSpotViewOptions;
import com.zendeno.frontend.views.calltree.node.CallTreeViewNode;
import com.zendeno.frontend.views.calltree.node.TreeHolder;
import com.zendeno.frontend.views.calltree.tree.DataTreeNode;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probe.ProbePanel;
import com.zendeno.frontend.probe.ProbeTreeView;
import com.zendeno.frontend.views.probe.descriptors.LinkedViewDescriptor;
import com.zendeno.frontend.views.probe.linked.LinkedProbeView;
import com.zendeno.frontend.views.probe.tracking.EventsRequest;
import com.zendeno.frontend.views.probe.tracking.actions.ShowEventsAction;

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

public class ProbeHotSpotView extends AbstractHotSpotView implements ProbeTreeView {
    public static final String VIEW_NAME = "ProbeHotSpots";
    /**
     * Refresh flag of the previous request; updateData sets it after issuing each request, and the
     * reply handler reads the field when it runs.
     */
    private boolean lastFullRefresh = false;
    // Hot spot ids to be sent with the next update, with an optional action to run once the data arrives
    private Map<Integer, Runnable> pendingNodeUpdates = new HashMap<>();
    private ShowEventsAction showEventsAction;

    public ProbeHotSpotView(ProbePanel context) {
        super(context);
    }

    public ShowEventsAction getShowEventsAction() {
        return this.showEventsAction;
    }

    /**
     * Instead of expanding at once, records an action for this hot spot and requests new data.
     * Because the reply rebuilds the tree, the action looks the node's path up again in the
     * current root and expands the range only if that path still exists.
     */
    @Override
    protected void updateNodeRange(final CallTreeViewNode node, final int from, final int to) {
        this.pendingNodeUpdates.put(((HotSpotRootNode)node.getData()).getHotSpotInfo().getId(), () -> {
            TreePath path = this.getPathBuilder().buildPath(new TreePath(node.getPath()), this.getCurrentRoot());
            if (path != null) {
                this.expandNodeRange((CallTreeViewNode)path.getLastPathComponent(), from, to);
            }

        });
        this.requestUpdate(false, false);
    }

    @Override
    protected void refreshExpanded() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)this.getTreeContainer().getTreeHolder().getTree().getModel().getRoot();
        int childCount = root.getChildCount();
        if (childCount > 0) {
            for(int i = 0; i < childCount; ++i) {
                HotSpotRootNode hotSpotNode = (HotSpotRootNode)((CallTreeViewNode)root.getChildAt(i)).getData();
                this.pendingNodeUpdates.put(hotSpotNode.getHotSpotInfo().getId(), null);
            }

            this.requestUpdate(false, false);
            ((FrontendFrame)this.getFrame()).getConnection().requestRefresh();
        }

    }

    @Override
    public void onSessionReset(boolean reset) {
        // On a real reset the tree is replaced by an empty one, but only once a tree holder
        // exists.
        if (reset && this.getTreeContainer().getTreeHolder() != null) {
            this.buildHotSpotTree(Collections.emptyList(), false);
        }

    }

    @Override
    public void sessionStarted(SessionState state) {
    }

    @Override
    public void sessionStopped(SessionState state) {
    }

    @Override
    public ViewComponent getViewComponent() {
        return this;
    }

    @Override
    public boolean acceptsSettings(Properties properties) {
        return true;
    }

    @Override
    protected boolean matchesViewId(String viewId) {
        return super.matchesViewId(viewId) || viewId.equals("probeHotSpots");
    }

    @Override
    public void reset() {
        // Pending ids are dropped along with the rest of the view state.
        super.reset();
        this.pendingNodeUpdates.clear();
    }

    /**
     * The immediate flag is ignored; every request goes straight to updateData.
     */
    @Override
    protected void requestUpdate(boolean fullRefresh, boolean immediate) {
        this.updateData(fullRefresh);
    }

    @Override
    public synchronized void updateData(boolean fullRefresh) {
        // Does nothing for a disposed or frozen view or when there is no probe key. The class
        // filter comes from the linked view only when its filter type is CLASSES; name filtering
        // happens locally in buildHotSpotTree.
        if (!this.isDisposed() && !this.isFrozen()) {
            if (!FrontendApplication.getInstance().isEmbedded()) {
                ((FrontendFrame)this.getFrame()).getTrackingController().update();
            }

            List<Integer> expandedIds = this.collectExpandedHotSpotIds();
            String probeKey = this.getProbeKey();
            if (probeKey != null) {
                ProbePanel probePanel = this.getProbePanel();
                HotSpotRequestParams params = new HotSpotRequestParams(this.getViewControls().getThreadSelection(), this.getViewSettings().getLevel(), this.getRangeSelection().getRange(), probeKey, expandedIds, probePanel.getSelectionState());
                if (probePanel.hasView(LinkedViewDescriptor.class)) {
                    LinkedProbeView linkedView = (LinkedProbeView)probePanel.getView(LinkedViewDescriptor.class);
                    if (linkedView != null) {
                        HotSpotViewOptions linkedOptions = linkedView.getFilterOptions();
                        if (linkedOptions.getFilterType() == FilterType.CLASSES) {
                            params.setClassFilter(linkedOptions.getClassFilter());
                        }
                    }
                }

                ((FrontendFrame)this.getFrame()).getConnection().execute(CommandType.PAYLOAD_HOTSPOT_UPDATE, this.wrapRequest(params), this.getDetailRequest().getCommandTarget(), HotSpotUpdateReply.class, reply -> EdtRunner.runLater(() -> {
                    // Without payload recording for this probe, only a message is shown. Otherwise
                    // the tree is rebuilt, and for each hot spot in the reply its pending entry is
                    // removed and any action run; ids absent from the reply stay pending and are
                    // sent again. updateFinished runs in both cases.
                    if (!((FrontendFrame)this.getFrame()).getRecordingSettings().isPayloadRecordingEnabled(this.getProbeId())) {
                        this.getTreeContainer().showMessage(ProbeMessages.getString("enable.payload.recording.label"), CommonIcons.INFO);
                    } else {
                        this.applyViewSettings(this.getViewSettings());
                        Collection hotSpots = reply.getHotSpots();
                        this.buildHotSpotTree(hotSpots, this.lastFullRefresh);
                        for (HotSpotEntry hotSpot : (Collection<HotSpotEntry>)hotSpots) {
                            Runnable update = this.pendingNodeUpdates.remove(Integer.valueOf(hotSpot.getHotSpotId()));
                            if (update != null) {
                                update.run();
                            }
                        }
                    }

                    this.updateFinished();
                }));
                // Stored after the request is issued; the handler reads this field, not the
                // parameter.
                this.lastFullRefresh = fullRefresh;
            }

        }
    }

    /**
     * Returns null while no tree holder exists. Otherwise it adds each expanded top-level hot spot
     * to pendingNodeUpdates with a null action and returns all pending ids, so ids queued by
     * updateNodeRange or refreshExpanded are sent too.
     */
    private synchronized List<Integer> collectExpandedHotSpotIds() {
        TreeHolder treeHolder = this.getTreeContainer().getTreeHolder();
        if (treeHolder == null) {
            return null;
        } else {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)treeHolder.getModel().getRoot();
            JTree tree = treeHolder.getTree();
            int childCount = root.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                DataTreeNode child = (DataTreeNode)root.getChildAt(i);
                if (tree.isExpanded(new TreePath(child.getPath()))) {
                    CallTreeNode data = child.getData();
                    if (data instanceof HotSpotRootNode) {
                        this.pendingNodeUpdates.put(((HotSpotRootNode)data).getHotSpotInfo().getId(), null);
                    }
                }
            }

            return new ArrayList<>(this.pendingNodeUpdates.keySet());
        }
    }

    @Override
    public String getViewId() {
        return "ProbeHotSpots";
    }

    @Override
    public void closeView() {
        super.closeView();
        ((FrontendFrame)this.getFrame()).getTrackingController().update();
    }

    @Override
    protected void createActions() {
        super.createActions();
        // Created after the superclass actions; the menu, toolbar and selection handling use it
        // without a null check.
        this.showEventsAction = new ShowEventsAction(this);
    }

    @Override
    protected void buildPopupMenu(MenuBuilder menuBuilder) {
        super.buildPopupMenu(menuBuilder);
        menuBuilder.addAction(this.showEventsAction, MenuBuilder.DEFAULT_GROUP);
    }

    @Override
    protected void buildToolBar(ToolBarBuilder toolBarBuilder) {
        super.buildToolBar(toolBarBuilder);
        toolBarBuilder.addToggleAction(this.showEventsAction, ToolBarBuilder.PRIORITY_NORMAL);
    }

    @Override
    protected ContextMenuProvider createContextMenuProvider() {
        return new ProbeHotSpotViewAdapter(this);
    }

    @Override
    public void selectionChanged(boolean adjusting, JTree tree) {
        super.selectionChanged(adjusting, tree);
        // Show-events availability follows the shared ProbeTreeView rule for the current tree.
        this.showEventsAction.setEnabled(ProbeTreeView.isShowEventsEnabled(tree));
    }

    @Override
    public void showEvents() {
        // Uses only the first selected path; nothing happens without a selection.
        TreePath selectionPath = this.getTree().getSelectionPath();
        if (selectionPath != null) {
            ProbePanel probePanel = this.getProbePanel();
            probePanel.showEvents(new EventsRequest(selectionPath, probePanel.getEventsContext()));
        }

    }
}
