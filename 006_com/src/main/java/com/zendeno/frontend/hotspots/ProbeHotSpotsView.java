package com.zendeno.frontend.hotspots;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.command.FilteredRequest;
import com.zendeno.core.comm.response.ContextDataResponse;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.core.model.Hotspot;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.hotspot.HotSpotTree;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.actions.AddToTrackerMenu;
import com.zendeno.frontend.probe.actions.TrackProbeValueAction;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threadtree.AbstractTimeTreeNode;
import com.zendeno.frontend.tree.ProbeCallNode;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;
import com.zendeno.frontend.view.probe.tracking.ValueSource;
import com.zendeno.frontend.views.BaseView;
import com.zendeno.frontend.views.ProbesView;
import com.zendeno.frontend.views.common.calltree.RecordingControl;
import com.zendeno.frontend.viewsettings.AbstractNodeSettings;
import com.zendeno.frontend.viewsettings.HotSpotSettings2;
import com.zendeno.session.view.Metric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.tree.TreePath;

/**
 * Hot spots of one probe's payloads: every top-level node is a payload hot spot (a
 * {@link ProbeCallNode}) with its backtraces below. The agent is asked for the hot spots of this
 * probe with the thread selection, thread state and aggregation level of the probes view's
 * recording control. The selected hot spots can be added to the probe tracker.
 */
public class ProbeHotSpotsView extends HotSpotTree implements ValueSource {
    private static final String VIEW_ID = "zendeno.views.probes.hotSpots";

    private final ProbeDetailView detailView;
    private AddToTrackerMenu hotSpotSummary;

    public ProbeHotSpotsView(ProbeDetailView detailView) {
        this(detailView, true);
    }

    /**
     * With build false the panel is not built yet: a subclass first sets its own fields and then
     * calls init.
     */
    protected ProbeHotSpotsView(ProbeDetailView detailView, boolean build) {
        super((BaseView) detailView.getConfig());
        this.detailView = detailView;
        if (build) {
            init();
        }
    }

    /**
     * Builds the panel (components, layout) once.
     */
    protected void init() {
        setPanelName("Hot Spots");
    }

    public ProbeDetailView getDetailView() {
        return detailView;
    }

    /**
     * The "add selection to tracker" menu with one entry per value type of the hot spots; null
     * before the panel is built and for probes that cannot track hot spots.
     */
    public AddToTrackerMenu getHotSpotSummary() {
        return hotSpotSummary;
    }

    @Override
    public String getPanelTitle() {
        return VIEW_ID;
    }

    @Override
    protected void onInit() {
        super.onInit();
        Probe3 probe = detailView.getNode().getAgentProbe();
        // As for control objects, the tracker menu exists only for probes that can track hot
        // spots; it stays disabled in a read-only session.
        if (probe.getTrackableObjects().contains(ProbeObjectType.HOTSPOT)) {
            List actions = new ArrayList();
            actions.add(new TrackProbeValueAction(detailView, this, ProbeValueType.TIMES, "Hot Spot Times"));
            actions.add(new TrackProbeValueAction(detailView, this, ProbeValueType.COUNT, "Hot Spot Counts"));
            hotSpotSummary = new AddToTrackerMenu(actions, "hot spots");
            hotSpotSummary.setEnabled(!((FrontendFrame) getSession()).getSessionControl().isReadOnly());
        }
    }

    /**
     * The probes view's recording control holds the thread selection, thread state and
     * aggregation level shared by the probe views.
     */
    @Override
    protected RecordingControl getTreeSource() {
        return ((ProbesView) getParentContainer()).getProbeTree();
    }

    @Override
    protected ThreadSelection getThreadSelection() {
        return getTreeSource().getThreadSelection();
    }

    @Override
    protected void reloadData(boolean expand, boolean partial) {
        refreshData(expand);
    }

    /**
     * Probe recording is switched on the probe's card, so this view has no record action of its
     * own.
     */
    @Override
    protected AbstractRecordAction getRecordAction() {
        return null;
    }

    /**
     * Probe hot spots are shown with the hot spot view settings.
     */
    @Override
    public Metric scrollToSelection() {
        return ((FrontendFrame) getSession()).getSession2().getHotspotsView();
    }

    @Override
    protected AbstractNodeSettings createTimeView() {
        return new HotSpotSettings2((FrontendFrame) getSession());
    }

    /**
     * The view has no properties of its own beyond those of the hot spot views.
     */
    @Override
    protected boolean checkProperties(Properties props) {
        return true;
    }

    /**
     * Asks the agent for this probe's hot spots in the background and shows them on the event
     * thread. Nothing is asked while a search runs or the session is not running.
     */
    @Override
    public synchronized void refreshData(final boolean expand) {
        final ProfilingSessionController sessionControl = ((FrontendFrame) getSession()).getSessionControl();
        if (isSearchRunning() || !sessionControl.isRunning()) {
            return;
        }
        RecordingControl recordingControl = getTreeSource();
        final FilteredRequest request = new FilteredRequest(recordingControl.getGroupingType(),
                recordingControl.getThreadSelection().getThreadIds(), recordingControl.getThreadState(),
                detailView.getNode().getKey(), null);
        final int threadStateId = recordingControl.getThreadState().getId();
        sessionControl.runInBackground(new Runnable() {
            public void run() {
                final ContextDataResponse response = (ContextDataResponse) sessionControl.sendRequest(
                        EvalRequestType.PAYLOAD_HOTSPOT_UPDATE, request, ContextDataResponse.class);
                // No response when the session ended meanwhile.
                if (response != null) {
                    FrontendUtil.invokeSafely(new Runnable() {
                        public void run() {
                            showHotSpots(response, threadStateId, expand);
                        }
                    });
                }
            }
        });
    }

    /**
     * One top-level node per hot spot whose probe is known; the total is the sum of the shown hot
     * spots' values.
     */
    void showHotSpots(ContextDataResponse response, int threadStateId, boolean expand) {
        CallNode2 root = new CallNode2();
        long total = 0;
        for (Iterator it = response.getObjects().iterator(); it.hasNext();) {
            Hotspot hotspot = (Hotspot) it.next();
            if (hotspot.getProbe() == null) {
                continue;
            }
            total += hotspot.getTotalValue();
            CallNode2 node = new CallNode2();
            node.setData(new ProbeCallNode(node, hotspot, hotspot.getProbe(), response, threadStateId));
            root.addChild(node);
        }
        applyThreadSelection(getThreadSelection());
        loadSnapshot(root, total, expand);
        updateSortState();
    }

    /**
     * The selected hot spots by name; a selected backtrace node stands for its hot spot. Null when
     * no hot spot is selected.
     */
    @Override
    public TrackingInfo getTrackingInfo(ProbeValueType valueType) {
        TreePath[] paths = getContainer().getCurrentView().getTree().getSelectionPaths();
        if (paths == null) {
            return null;
        }
        Set names = new LinkedHashSet();
        for (int i = 0; i < paths.length; i++) {
            // Path element 0 is the root, element 1 the hot spot.
            if (paths[i].getPathCount() < 2) {
                continue;
            }
            Object node = paths[i].getPathComponent(1);
            if (node instanceof AbstractTimeTreeNode) {
                CallNodeData2 data = ((AbstractTimeTreeNode) node).getCallNode();
                if (data instanceof ProbeCallNode) {
                    names.add(((ProbeCallNode) data).getProbe().getName());
                }
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        return new TrackingInfo((String[]) names.toArray(new String[names.size()]), ProbeObjectType.HOTSPOT, valueType);
    }

    @Override
    public String getTitle() {
        return "Hot Spots";
    }

    @Override
    public Metric getSnapshotStore() {
        return scrollToSelection();
    }
}
