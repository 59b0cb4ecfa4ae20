/*
 * Compares CPU hot spots between two snapshots. On initialize, it reads the hot spot options from
 * the comparison data entries. Each loadSnapshot then checks that the snapshot holds CPU recording
 * and builds a hot spot request from the call tree filters, the current thread selection and those
 * options. It sends the request to the snapshot and stores the returned root node and total time
 * as that snapshot's data. areNodesNegligible later uses the stored total times to drop rows whose
 * share of time is tiny in both snapshots. initialize must run before loadSnapshot, because the
 * request reads hotSpotOptions.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.snapshot.CpuHotspotsData;
import com.zendeno.core.calltree.request.HotSpotRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.SummationMode;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.ThreadSelection;
import com.zendeno.frontend.results.table.CallTreeViewBase;
import com.zendeno.frontend.results.table.DifferenceResultsView;
import com.zendeno.frontend.comparison.views.model.tree.HotSpotNodeContext;
import com.zendeno.settings.SessionConfig2;

import java.util.EnumSet;

public class CpuHotSpotView extends DifferenceResultsView {
    /**
     * The cutoff is 0.0005, that is 0.05 % of the total time; isNegligible applies the same value.
     */
    private static final float THRESHOLD = 5.0E-4f;
    private HotSpotConfig hotSpotOptions;

    public CpuHotSpotView(ComparisonData data, ComparisonFrame frame) {
        super(data, frame);
    }

    @Override
    protected CallTreeViewBase createCallTreeView() {
        return new CpuTreeTableModel(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.hotSpotOptions = (HotSpotConfig)this.getOption("hotSpotOptions", this.getData().getEntries());
    }

    @Override
    public void loadSnapshot(int snapshotIndex, Snapshot snapshot) throws SnapshotException {
        super.loadSnapshot(snapshotIndex, snapshot);
        this.checkCpuRecording(snapshot);
        SessionConfig2 sessionConfig = this.getSessionConfig(snapshot);
        ThreadSelection threadSelection = this.currentThreadSelection();
        // Ascending sort is requested only when the summation mode is TOTAL; the thread list is
        // chosen per snapshot index.
        HotSpotRequest request = new HotSpotRequest(this.getCallTreeFilters(), threadSelection.selectedThreads(snapshotIndex, snapshot), null, threadSelection.getThreadStatus(), this.hotSpotOptions.getFilter(), false, null).withSortAscending(this.hotSpotOptions.getMode() == SummationMode.TOTAL);
        CpuHotspotsData hotSpotData = (CpuHotspotsData)snapshot.sendCommand(CommandType.HOTSPOT_TREE_UPDATE, request);
        this.setSnapshotData(snapshotIndex, new HotSpotNodeContext(hotSpotData.getRootNode(), hotSpotData.getTotalTime(), snapshot.getClassRegistry(), snapshot.getSource(), snapshot.getTimeBase(), sessionConfig, snapshot.getLabel(), snapshot.getAttributes()));
    }

    @Override
    public EnumSet<EventType> getRequiredEventTypes() {
        return EventType.CPU.toSet();
    }

    // Nodes count as negligible when their share of the total time is below the threshold in both snapshots
    @Override
    protected boolean areNodesNegligible(CallTreeNode2 node1, CallTreeNode2 node2) {
        long totalTime1 = ((HotSpotNodeContext)this.getFirstData()).getTotalTime();
        long totalTime2 = ((HotSpotNodeContext)this.getSecondData()).getTotalTime();
        // If either snapshot has zero total time, no share can be computed, so the pair counts as
        // negligible instead of dividing by zero.
        if (totalTime1 == 0L || totalTime2 == 0L) {
            return true;
        }
        return this.isNegligible(node1, totalTime1) && this.isNegligible(node2, totalTime2);
    }

    private boolean isNegligible(CallTreeNode2 node, long totalProbeTime) {
        // A missing node counts as negligible. For example, a value of 40 out of a total of 100000
        // gives 0.0004, which is below the cutoff, while 60 gives 0.0006 and is kept.
        return node == null || 1.0f * (float)node.getValue() / (float)totalProbeTime < 5.0E-4f;
    }

    @Override
    protected BasePanel createPanel() {
        // Each call builds a new CpuTreeTableModel bound to this view.
        return this.createCallTreeView();
    }
}
