/*
 * Compares allocation call trees between two snapshots. initialize reads the class selection and
 * the liveness mode (LIVE by default) from the comparison data and creates the recording rate
 * scaler, so it must run before loadSnapshot. Each loadSnapshot checks allocation recording,
 * resolves the class selection against that snapshot, and requests the allocation tree. It then
 * rescales the reply to the reference recording rate and stores the root node as that snapshot's
 * data. For each compared row, createRowNode computes self byte and count totals in both snapshots
 * and passes their deltas to an AllocationDiffNode.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.EventType;
import com.zendeno.core.snapshot.ObjectSizeData;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.DiffNode;
import com.zendeno.frontend.view.model.NodeContext;
import com.zendeno.frontend.comparison.views.model.tree.AbstractComparisonTree;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowContext;
import com.zendeno.frontend.comparison.views.model.tree.ComparisonRowNode;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

public class AllocationTree extends AbstractComparisonTree {
    private LivenessMode livenessMode;
    private ClassFilter firstClassSelection;
    /**
     * One scaler serves both snapshot loads, so the first snapshot loaded sets the reference rate
     * for the second.
     */
    private AllocationRecordingRateScaler recordingRateScaler;

    public AllocationTree(ComparisonData data, ComparisonFrame frame) {
        super(data, frame);
    }

    @Override
    public boolean isSampledData() {
        // Data counts as sampled exactly when it is event based.
        return this.isEventBased();
    }

    @Override
    protected BasePanel<ComparisonFrame> createPanel() {
        AllocationTreeView allocationTreeView = new AllocationTreeView(this.getFilterSection(), this);
        return allocationTreeView;
    }

    @Override
    public int getFeatureFlags() {
        return super.getFeatureFlags() | 1 | 8 | 2;
    }

    @Override
    public EnumSet<EventType> getRequiredEventTypes() {
        return EventType.ALLOCATION.toSet();
    }

    @Override
    public void initialize() {
        super.initialize();
        Map entries = this.getData().getEntries();
        this.firstClassSelection = (ClassFilter)this.getOption("firstClassSelection", entries);
        this.livenessMode = (LivenessMode)this.getOptionOrDefault("livenessMode", entries, LivenessMode.LIVE);
        this.recordingRateScaler = new AllocationRecordingRateScaler(this);
    }

    @Override
    public void loadSnapshot(int snapshotIndex, Snapshot snapshot) throws SnapshotException {
        super.loadSnapshot(snapshotIndex, snapshot);
        this.checkAllocationRecording(snapshot);
        // The selection is resolved per snapshot against that snapshot's class registry; a class
        // absent from the registry ends the load with an AssertionError.
        LimitedAllocTreeRequest request = new LimitedAllocTreeRequest(true, this.getCallTreeFilters(), this.livenessMode, null, null, AllocationClassResolver.resolveClassSelection(snapshot, this.firstClassSelection), true, null);
        ObjectSizeData treeData = (ObjectSizeData)snapshot.sendCommand(CommandType.ALLOCATION_UPDATE, request);
        NodeContext context = new NodeContext(treeData.getRootNode(), snapshot.getClassRegistry(), snapshot.getSource(), snapshot.getTimeBase(), this.getSessionConfig(snapshot), snapshot.getLabel(), snapshot.getAttributes());
        // The reply is rescaled before setSnapshotData publishes the context for this index.
        this.recordingRateScaler.scaleByRecording(treeData);
        this.setSnapshotData(snapshotIndex, context);
    }

    @Override
    protected ComparisonRowNode createRowNode(DiffNode node, ComparisonRowContext context) {
        // A node missing from one snapshot yields zero totals, so its delta is taken against 0.
        Totals first = this.computeTotals(node.getFirstNode());
        Totals second = this.computeTotals(node.getSecondNode());
        Delta byteDelta = this.createDelta(first.value, second.value);
        Delta countDelta = this.createDelta(first.count, second.count);
        return new AllocationDiffNode(node, context, byteDelta, countDelta);
    }

    // Self values: the node's totals minus those of its children
    private Totals computeTotals(CallTreeNode2 node) {
        Totals totals = new Totals();
        if (node == null) {
            return totals;
        }
        totals.value = node.getValue();
        totals.count = node.getHitCount();
        Iterator iterator = node.childIterator();
        while (iterator.hasNext()) {
            CallTreeNode2 child = (CallTreeNode2)iterator.next();
            // For example, a node with 1000 bytes and 10 hits whose children have 600/4 and 300/5
            // leaves self totals of 100 bytes and 1 hit.
            totals.value -= child.getValue();
            totals.count -= child.getHitCount();
        }
        return totals;
    }

    /**
     * Mutable holder for one node's self bytes in value and self hit count in count; both start at
     * 0.
     */
    private static class Totals {
        public long value;
        public int count;
    }
}
