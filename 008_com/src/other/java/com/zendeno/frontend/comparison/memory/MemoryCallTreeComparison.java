/*
 * Builds a call tree comparison of allocations between snapshots. reset reads the class selection
 * and liveness type from the comparison's entries. analyzeSnapshot then sends one allocation
 * update request per snapshot index and stores the reply as that index's result. When the tree is
 * built, createNode turns each matched pair of call tree entries into a node carrying byte and
 * count metrics. Those metrics come from each entry's own values after its children's totals are
 * taken away.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AllocationUpdateRequest;
import com.zendeno.core.comm.data.ClassSelection;
import com.zendeno.core.comm.data.LivenessType;
import com.zendeno.core.comm.response.AllocationUpdateResponse;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.view.ComparisonPair;
import com.zendeno.frontend.comparison.ui.view.ComparisonResult;
import com.zendeno.frontend.comparison.ui.view.ValueMetric;
import com.zendeno.frontend.comparison.tree.ComparisonTree;
import com.zendeno.frontend.comparison.tree.ComparisonTreeBuilder;
import com.zendeno.frontend.comparison.ui.view.tree.ComparisonTreeNode;
import com.zendeno.frontend.view.content.SelectionView;

import java.util.Iterator;
import java.util.Map;

public class MemoryCallTreeComparison extends ComparisonTreeBuilder {

    private static final String CALL_TREE_ID = "zendeno.comparisons.memory.calltree"; //$NON-NLS-1$

    private LivenessType livenessType;
    private ClassSelection classSelection;

    public MemoryCallTreeComparison(ComparisonInfo info, SnapshotComparisonFrame mainWindow) {
        super(info, mainWindow);
    }

    @Override
    public String getId() {
        return CALL_TREE_ID;
    }

    @Override
    protected SelectionView<SnapshotComparisonFrame> createContentPanel() {
        return new CallTreeView(getModel(), this);
    }

    @Override
    public int getFlags() {
        // Keeps every flag bit the superclass reports and adds bits 1, 2 and 8.
        return super.getFlags() | 1 | 8 | 2;
    }

    @Override
    public void reset() {
        super.reset();
        Map entries = getInfo().getEntries();
        // The fields read here feed analyzeSnapshot, so reset must run before any snapshot is
        // analyzed.
        classSelection = (ClassSelection) lookup("firstClassSelection", entries); //$NON-NLS-1$
        // If the entries hold no liveness setting, live objects are compared.
        livenessType = (LivenessType) lookupOrDefault("livenessType", entries, LivenessType.LIVE); //$NON-NLS-1$
    }

    @Override
    public void analyzeSnapshot(int index, SnapshotSession session) throws SnapshotException {
        super.analyzeSnapshot(index, session);

        // The stored class selection is resolved against each session separately, so the same
        // filter is applied in both snapshots.
        AllocationUpdateRequest request = new AllocationUpdateRequest(true, getSnapshotId(), livenessType, null,
                null, false, ClassSelectionSupport.createSelection(session, classSelection), true);
        AllocationUpdateResponse ur = (AllocationUpdateResponse) session.request(CommandType.ALLOCATION_UPDATE, request);
        // The result is filed under the snapshot index, which keeps the two sides of the
        // comparison apart.
        setResult(index, new ComparisonResult(ur.getData(), session.getTypeDescriptions(), session.getTelemetryInfo(),
                createTooltip(session)));
    }

    @Override
    protected ComparisonTreeNode createNode(ComparisonPair e, ComparisonTree c) {
        // A side with a null entry gets zero totals from totalsOf, so that side's metric values
        // are 0 against the other side's values.
        Totals t1 = totalsOf(e.getFirstEntry());
        Totals t2 = totalsOf(e.getSecondEntry());

        ValueMetric bytes = createMetric(t1.bytes, t2.bytes);
        ValueMetric count = createMetric(t1.count, t2.count);

        return new MemoryTreeNode(e, c, bytes, count);
    }

    // values of the entry itself, without the values of its children
    private Totals totalsOf(CallTreeData.Entry entry) {
        // The fields start at 0, and this is what a null entry returns.
        Totals t = new Totals();

        if (entry == null) {
            return t;
        }

        t.bytes = entry.getBytes();
        t.count = entry.getCount();

        // Example: an entry with 1000 bytes and count 10, whose children hold 300/3 and 200/2,
        // ends at 500 bytes and count 5.
        Iterator iterator = entry.getChildren().iterator();
        while (iterator.hasNext()) {
            // Each child is a CallTreeData wrapper, and its entry is unwrapped here before
            // subtracting.
            CallTreeData.Entry childEntry = ((CallTreeData) iterator.next()).getEntry();
            t.bytes -= childEntry.getBytes();
            t.count -= childEntry.getCount();
        }

        return t;
    }

    /**
     * A mutable pair so that totalsOf can return bytes and count together.
     */
    private static class Totals {
        public long bytes;
        public int count;
    }

}
