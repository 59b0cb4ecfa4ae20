/*
 * Compares CPU call trees of two snapshots. For each snapshot, loadSnapshot first checks that CPU
 * data was recorded. It then sends an invocation tree request built from the call tree filters and
 * from the threads and status of the thread selection. The returned root node is stored together
 * with the snapshot's class registry, source, time base, session config, label and attributes.
 * Rows are built as CpuNodeFilter nodes, and the panel is a CpuTreeView bound to this tree.
 */
package com.zendeno.frontend.g.b.cpu;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.snapshot.SubtreeData;
import com.zendeno.core.calltree.request.LimitedRequest;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.view.model.NodeContext;
import com.zendeno.frontend.view.model.ThreadSelection;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowContext;
import com.zendeno.frontend.comparison.tree.ComparisonRowNode;
import com.zendeno.frontend.comparison.tree.ComparisonRowView;

import java.util.EnumSet;

public class CpuTree extends ComparisonRowView {
    public CpuTree(ComparisonData data, ComparisonFrame frame) {
        super(data, frame);
    }

    @Override
    protected boolean usesThreadStatus() {
        // Turns on thread status selection; CpuNodeFilter reads the chosen status to decide
        // whether counts are shown.
        return true;
    }

    @Override
    protected BasePanel<ComparisonFrame> createPanel() {
        CpuTreeView cpuTreeView = new CpuTreeView(this.getFilterSection(), this);
        return cpuTreeView;
    }

    @Override
    public void loadSnapshot(int snapshotIndex, Snapshot snapshot) throws SnapshotException {
        // The CPU recording check runs before the superclass load here, whereas CpuHotSpotView
        // checks after it.
        this.checkCpuRecording(snapshot);
        super.loadSnapshot(snapshotIndex, snapshot);
        ThreadSelection threadSelection = this.getThreadSelection();
        // The threads are resolved per snapshot index, so each of the two snapshots gets its own
        // thread list for the same selection.
        LimitedRequest request = new LimitedRequest(this.getCallTreeFilters(), null, threadSelection.selectedThreads(snapshotIndex, snapshot), null, null, threadSelection.getThreadStatus(), true);
        SubtreeData treeData = (SubtreeData)snapshot.sendCommand(CommandType.INVOCATION_TREE_UPDATE, request);
        this.setSnapshotData(snapshotIndex, new NodeContext(treeData.getRootNode(), snapshot.getClassRegistry(), snapshot.getSource(), snapshot.getTimeBase(), this.getSessionConfig(snapshot), snapshot.getLabel(), snapshot.getAttributes()));
    }

    @Override
    public EnumSet<EventType> getRequiredEventTypes() {
        return EventType.CPU.toSet();
    }

    @Override
    protected ComparisonRowNode createRowNode(DiffNode node, ComparisonRowContext context) {
        return new CpuNodeFilter(node, context);
    }
}
