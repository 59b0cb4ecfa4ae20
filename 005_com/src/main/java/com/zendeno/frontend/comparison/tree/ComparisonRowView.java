/*
 * Extends the comparison tree builder so that, besides the call-tree children the superclass adds,
 * each compared node also gets rows for the payloads recorded on its left and right call-tree
 * nodes. Payloads of both sides are grouped by type, and the types whose first entry is valid on
 * either side are merged in ascending order. Within each type, entries are paired by equal
 * description and inserted sorted by their difference. In tree mode each payload type gets its own
 * grouping node, named through the name map registered from the first snapshot; otherwise the rows
 * go straight under the compared node.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.view.model.Delta;
import com.zendeno.frontend.view.model.ThreadSelection;
import com.zendeno.frontend.comparison.difference.DifferenceCalculation;
import com.zendeno.frontend.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.legend.NameLookup;
import com.zendeno.views.options.DifferenceDisplayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class ComparisonRowView extends ComparisonTreeBuilder {

    /**
     * Shared empty, unmodifiable list returned wherever a side has no payloads, so callers can
     * iterate without null checks.
     */
    private static final List<BasePayloadInfo> EMPTY_PAYLOADS = Collections.unmodifiableList(new ArrayList<>(0));
    /**
     * Both comparators compare b before a, so the larger difference or ratio sorts first.
     */
    private static final Comparator<Delta> BY_VALUE = (a, b) -> Long.compare(b.getDelta(), a.getDelta());
    private static final Comparator<Delta> BY_PERCENTAGE = (a, b) -> Float.compare(b.getRatio(), a.getRatio());

    /**
     * Thread selection whose status state picks which time each payload reports in timeOf; its
     * selections are filled from the comparison entries in initialize.
     */
    private ThreadSelection diffRoot = new ThreadSelection();
    private NameLookup nameLookup = new NameLookup();

    public ComparisonRowView(ComparisonData data, ComparisonFrame frame) {
        super(data, frame);
    }

    protected abstract boolean isTreeMode();

    @Override
    public void initialize() {
        super.initialize();
        diffRoot.initSelections(getData().getEntries());
    }

    @Override
    public int getViewFlags() {
        return super.getViewFlags() | 1 | 2;
    }

    public ThreadSelection getDiffRoot() {
        return diffRoot;
    }

    @Override
    protected boolean usesAverage() {
        // Reads the differenceCalculation entry from the comparison data; averages are used only
        // when its value is AVERAGE_TIMES.
        return ((ComparisonEntry) getData().getEntries().get("differenceCalculation")).getEntryValue()
                == DifferenceCalculation.AVERAGE_TIMES;
    }

    @Override
    public void processEntry(int index, Snapshot snapshot) throws AnalysisException {
        super.processEntry(index, snapshot);
        // Only the snapshot at index 0 registers its name map, so grouping-node names always come
        // from that snapshot.
        if (index == 0) {
            nameLookup.register(snapshot.getNameMap());
        }
    }

    @Override
    protected void addChildren(ContentTreeModel model, ComparisonRowNode parent, CallTreeNode2 left, CallTreeNode2 right) {
        // Payload rows are added before the superclass adds the call-tree children of this pair.
        addDifferenceNodes(model, parent, nodeWeight(left), nodeWeight(right));
        super.addChildren(model, parent, left, right);
    }

    @Override
    public boolean hasDifference() {
        return getDiffRoot().isRunningOnly(showsRunningOnly());
    }

    protected List<? extends BasePayloadInfo> nodeWeight(CallTreeNode2 node) {
        // A missing node on one side, or a node without payloads, yields the shared empty list, so
        // the other side's payloads are compared against zero.
        if (node == null) {
            return EMPTY_PAYLOADS;
        }
        List<? extends BasePayloadInfo> entries = node.getEntries();
        if (entries == null) {
            return EMPTY_PAYLOADS;
        }
        return entries;
    }

    protected void addDifferenceNodes(ContentTreeModel model, ComparisonRowNode parent,
            List<? extends BasePayloadInfo> left, List<? extends BasePayloadInfo> right) {

        // With no payloads on either side, no grouping node is created.
        if (left.size() == 0 && right.size() == 0) {
            return;
        }

        // Group the payloads of both sides by their type
        Map<Integer, List<BasePayloadInfo>> leftGroups = PayloadEntry.groupByType(left);
        Map<Integer, List<BasePayloadInfo>> rightGroups = PayloadEntry.groupByType(right);

        // Types are visited in ascending order, so in tree mode new grouping nodes are appended in
        // that order.
        for (Integer payloadType : mergedKeys(leftGroups, rightGroups)) {
            DefaultMutableTreeNode resolvedParent = resolveParent(parent, payloadType, model);

            // Add the children for both sides
            addChildEntries(resolvedParent, model, filterValid(leftGroups.get(payloadType)),
                            filterValid(rightGroups.get(payloadType)));
        }
    }

    private DefaultMutableTreeNode resolveParent(ComparisonRowNode parent, Integer payloadType,
            ContentTreeModel model) {

        if (isTreeMode()) {
            return findOrCreateNode(parent, payloadType, model);
        }

        return parent;
    }

    private DefaultMutableTreeNode findOrCreateNode(ComparisonRowNode parent, Integer payloadType,
            ContentTreeModel model) {
        // Reuses an existing CallTreeNode child whose node index equals the payload type, so
        // repeated calls for the same parent do not create duplicate grouping nodes.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof CallTreeNode
                    && ((CallTreeNode) child).getNodeIndex() == payloadType.intValue()) {
                return (CallTreeNode) child;
            }
        }

        CallTreeNode childNode = new CallTreeNode(payloadType, nameLookup, model);
        parent.add(childNode);

        return childNode;
    }

    private List<BasePayloadInfo> filterValid(List<BasePayloadInfo> entries) {
        // Invalid or absent groups become the empty list, so a type that is valid on only one side
        // still gets rows, all of them one-sided.
        return isValid(entries) ? entries : EMPTY_PAYLOADS;
    }

    private List<Integer> mergedKeys(Map<Integer, List<BasePayloadInfo>> leftGroups,
            Map<Integer, List<BasePayloadInfo>> rightGroups) {

        // Example: valid keys {3, 1} on the left and {1, 5} on the right merge to [1, 3, 5], with
        // the shared key appearing once.
        HashSet<Integer> mergedKeys = new HashSet<>();
        collectKeys(leftGroups, mergedKeys);
        collectKeys(rightGroups, mergedKeys);
        ArrayList<Integer> result = new ArrayList<>(mergedKeys);
        Collections.sort(result);

        return result;
    }

    private void collectKeys(Map<Integer, List<BasePayloadInfo>> side, HashSet<Integer> mergedKeys) {
        for (Map.Entry<Integer, List<BasePayloadInfo>> entry : side.entrySet()) {
            if (isValid(entry.getValue())) {
                mergedKeys.add(entry.getKey());
            }
        }
    }

    private boolean isValid(List<BasePayloadInfo> entries) {
        // A group counts only when it is non-null and non-empty and its first entry's descriptor
        // differs from Probe2.NO_DESCRIPTOR; later entries are not checked.
        return entries != null && entries.size() > 0 && entries.get(0).getZendeNoDescriptor() != Probe2.NO_DESCRIPTOR;
    }

    private void addChildEntries(DefaultMutableTreeNode parent,
            ContentTreeModel model, List<BasePayloadInfo> left, List<BasePayloadInfo> right) {

        // The sort order follows the view's current difference display type.
        Comparator<Delta> comparator =
                comparatorFor(model.getView().getDisplaySettings().getDifferenceDisplayType());

        // Add all entries of the left side, paired with their match on the right side
        for (BasePayloadInfo entry : left) {
            // Pairing is by equal description. The matched right entry is removed from the right
            // list, so duplicates pair one-to-one in order and the second loop sees only unmatched
            // entries. Example: left [A, B] and right [B, C] give rows A (left only), B (both
            // sides) and C (right only).
            BasePayloadInfo match = findMatching(entry, right);
            if (match != null) {
                // Entry was handled here
                right.remove(match);
            }

            ComparisonTreeRowNode node = createNode(entry, match, model);
            insertSorted(parent, node, comparator);
        }

        // Only the entries that are left now are missing on the left
        for (BasePayloadInfo entry : right) {
            ComparisonTreeRowNode node = createNode(null, entry, model);
            insertSorted(parent, node, comparator);
        }
    }

    private Comparator<Delta> comparatorFor(DifferenceDisplayType valueType) {
        // Any other display type throws AssertionError.
        switch (valueType) {
            case PERCENTAGES:
                return BY_PERCENTAGE;
            case VALUES:
                return BY_VALUE;
        }

        throw new AssertionError(valueType);
    }

    private void insertSorted(DefaultMutableTreeNode parent, ComparisonTreeRowNode node,
            Comparator<Delta> comparator) {

        Delta value = node.getDelta();

        // Inserts before the first child that the new row sorts ahead of, so ties go after the
        // existing equal rows. With children 50 and 20 and a new 30, compare(30, 50) is positive
        // and compare(30, 20) is negative, so 30 lands at index 1. Every existing child is cast to
        // ComparisonTreeRowNode, so the parent must hold only such rows.
        for (int i = 0; i < parent.getChildCount(); i++) {
            ComparisonTreeRowNode child = (ComparisonTreeRowNode) parent.getChildAt(i);
            Delta childValue = child.getDelta();
            if (comparator.compare(value, childValue) < 0) {
                parent.insert(node, i);
                return;
            }
        }

        parent.add(node);
    }

    private BasePayloadInfo findMatching(BasePayloadInfo entry, List<BasePayloadInfo> right) {
        String description = entry.getDescription();
        for (BasePayloadInfo candidate : right) {
            if (description.equals(candidate.getDescription())) {
                return candidate;
            }
        }
        return null;
    }

    private ComparisonTreeRowNode createNode(
            BasePayloadInfo left, BasePayloadInfo right, ContentTreeModel model) {

        // A missing side contributes 0 for both time and count, so each delta is computed against
        // zero on that side.
        Delta delta =
                createDelta(timeOf(left), timeOf(right));
        Delta count =
                createDelta(countOf(left), countOf(right));

        return newNode(delta, count, descriptionOf(left, right), model.getView());
    }

    /**
     * Overridable factory for the row node; createNode passes the time delta, the count delta and
     * the chosen description.
     */
    protected ComparisonTreeRowNode newNode(
            Delta delta, Delta count, String description, ComparisonTreeView view) {

        return new ComparisonTreeRowNode(view, delta, count, description);
    }

    private long timeOf(BasePayloadInfo entry) {
        if (entry == null) {
            return 0L;
        }

        // The reported time depends on the state of the current thread status held in diffRoot.
        return entry.getTime(diffRoot.getThreadStatus().getState());
    }

    private long countOf(BasePayloadInfo entry) {
        if (entry == null) {
            return 0L;
        }
        return entry.getCount();
    }

    private String descriptionOf(BasePayloadInfo left, BasePayloadInfo right) {
        // Prefers the left description; the right one is used only for unmatched right entries,
        // which always have a non-null right side.
        if (left == null) {
            return right.getDescription();
        }

        return left.getDescription();
    }
}
