/*
 * Builds the comparison tree for two snapshots, adding payload entries under each pair of matched
 * call tree nodes before the superclass adds its own. Payloads from both sides are grouped by key,
 * and each key with valid payloads on either side is handled in ascending key order. Its entries
 * go under a per-key group node when isHierarchical is true, otherwise directly under the node.
 * Within a key, payloads with equal descriptions are paired into one entry and leftovers become
 * one-sided entries, each inserted in descending order of total or percentage. Group labels use
 * symbol names from the first snapshot, and times follow the time mode of the statistics holder
 * reloaded on rebuild.
 */
package com.zendeno.frontend.tree.diff;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.config.option.DifferenceDisplayType;
import com.zendeno.core.heap.CallTreeNode;
import com.zendeno.core.heap.PayloadGrouper;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.comparison.CommandFileHandler;
import com.zendeno.frontend.comparison.option.difference.DifferenceMode;
import com.zendeno.frontend.comparison.view.DifferenceOption;
import com.zendeno.frontend.comparison.view.ViewContext;
import com.zendeno.frontend.comparison.view.result.ColumnValue;
import com.zendeno.frontend.comparison.view.result.StatisticsHolder;
import com.zendeno.frontend.ui.base.label.LabelProvider;
import com.zendeno.frontend.ui.base.tree.PayloadGroupNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

abstract public class DiffTreeBuilder extends ResultTreeBase {
    private static final List<BasePayloadInfo> EMPTY_PAYLOADS = Collections.unmodifiableList(new ArrayList<>(0));
    /**
     * Both comparators reverse their arguments, so larger totals or percentages sort first.
     */
    private static final Comparator<ColumnValue> byValueDesc = (v1, v2) -> Long.compare(v2.getTotal(), v1.getTotal());
    private static final Comparator<ColumnValue> byPercentageDesc = (v1, v2) -> Float.compare(v2.getPercentage(), v1
        .getPercentage());
    private StatisticsHolder statistics;
    private LabelProvider lookup;

    public DiffTreeBuilder(ViewContext settings, CommandFileHandler handler) {
        super(settings, handler);
        this.statistics = new StatisticsHolder();
        this.lookup = new LabelProvider();
    }

    abstract protected boolean isHierarchical();

    @Override
    public void rebuild() {
        super.rebuild();

        // Reloaded after the superclass rebuild so timeOf reads the time mode from the current
        // options.
        this.statistics.load(this.getViewContext().getOptions());
    }

    @Override
    public int getFlags() {
        return super.getFlags() | 1 | 2;
    }

    public StatisticsHolder getResults() {
        return this.statistics;
    }

    @Override
    protected boolean isAverageDifference() {
        // Expects the option stored under this key to be a DifferenceOption; any other type fails
        // the cast.
        return ((DifferenceOption) getViewContext().getOptions().get("differenceCalculation")).getMode() == DifferenceMode.AVERAGE_TIMES;
    }

    @Override
    public void loadSnapshot(int idx, SnapshotSession session) throws SnapshotException {
        super.loadSnapshot(idx, session);

        // Only the first snapshot supplies the symbol names used to label group nodes.
        if (idx == 0) {
            this.lookup.setSymbols(session.getSymbolNames());
        }
    }

    @Override
    protected void addNodeEntries(ResultContext ctx, ResultGroup node, CallTreeNode first, CallTreeNode second) {
        addGroups(ctx, node, payloadsOf(first), payloadsOf(second));

        super.addNodeEntries(ctx, node, first, second);
    }

    @Override
    public boolean hasResults() {
        return getResults().matches(this.getItems());
    }

    protected List<? extends BasePayloadInfo> payloadsOf(CallTreeNode node) {
        // A missing node and missing annotations both yield the shared empty list, so callers
        // never see null.
        if (node == null) return EMPTY_PAYLOADS;

        List<? extends BasePayloadInfo> items = node.getAnnotations();
        return items == null ? EMPTY_PAYLOADS : items;
    }

    protected void addGroups(
        ResultContext ctx, ResultGroup parent, List<? extends BasePayloadInfo> l1, List<? extends BasePayloadInfo> l2 )
    {
        // Nothing is added, and no group node created, when neither side has payloads.
        if (l1.isEmpty() && l2.isEmpty()) return;
        Map<Integer, List<BasePayloadInfo>> firstGrouped = PayloadGrouper.groupByKey(l1);
        Map<Integer, List<BasePayloadInfo>> secondGrouped = PayloadGrouper.groupByKey(l2);

        for (Integer key : unionKeys(firstGrouped, secondGrouped)) {
            DefaultMutableTreeNode targetNode = resolveParentNode(parent, key, ctx);

            // A key valid on only one side gets the empty list for the other, so its payloads all
            // become one-sided entries.
            this.addEntries(targetNode, ctx, filterValid(firstGrouped.get(key)), filterValid(secondGrouped.get(key)));
        }
    }

    private DefaultMutableTreeNode resolveParentNode(ResultGroup parent, Integer key, ResultContext ctx) {
        if (isHierarchical()) {
            return findOrAddGroupNode(parent, key, ctx);
        }

        return parent;
    }

    private DefaultMutableTreeNode findOrAddGroupNode(ResultGroup parent, Integer groupKey, ResultContext ctx) {
        // Reuses an existing group node with the same index so repeated calls for one parent share
        // a single group; otherwise a new one is appended.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof PayloadGroupNode node && node.getIndex() == groupKey.intValue()) {
                return node;
            }
        }

        PayloadGroupNode newNode = new PayloadGroupNode(groupKey, this.lookup, ctx);
        parent.add(newNode);
        return newNode;
    }

    private List<BasePayloadInfo> filterValid(List<BasePayloadInfo> source) {
        return hasValidPayload(source) ? source : EMPTY_PAYLOADS;
    }

    private List<Integer> unionKeys(Map<Integer, List<BasePayloadInfo>> a, Map<Integer, List<BasePayloadInfo>> b) {
        HashSet<Integer> allKeys = new HashSet<>();
        collectValidKeys(a, allKeys);
        collectValidKeys(b, allKeys);

        List<Integer> sorted = new ArrayList<>(allKeys);
        // Sorted so group nodes are created and entries added in ascending key order.
        Collections.sort(sorted);
        return sorted;
    }

    private void collectValidKeys(Map<Integer, List<BasePayloadInfo>> grouped, HashSet<Integer> target) {
        for (Map.Entry<Integer, List<BasePayloadInfo>> e : grouped.entrySet()) {
            if (hasValidPayload(e.getValue())) {
                target.add(e.getKey());
            }
        }
    }

    private boolean hasValidPayload(List<BasePayloadInfo> payloads) {
        // Only the first payload is checked; a group whose first entry has no descriptor is
        // treated as invalid as a whole.
        return payloads != null && !payloads.isEmpty() && payloads.getFirst().getZendeNoDescriptor() != Probe.NO_DESCRIPTOR;
    }

    private void addEntries(
        DefaultMutableTreeNode parent, ResultContext ctx, List<BasePayloadInfo> first, List<BasePayloadInfo> second )
    {
        // The sort order follows the display type in the factory settings.
        Comparator<ColumnValue> order = comparatorFor(ctx.getFactory().getSettings().getDisplayType());

        for (BasePayloadInfo item : first) {
            // Pairs by description and removes the match from the second list in place, so each
            // second payload is used once and the next loop adds only leftovers, e.g. first [A, B]
            // and second [B, C] give A alone, B paired and C alone.
            BasePayloadInfo counterpart = findMatching(item, second);
            if (counterpart != null) second.remove(counterpart);

            insertSorted(parent, createEntry(item, counterpart, ctx), order);
        }

        for (BasePayloadInfo item : second) {
            insertSorted(parent, createEntry(null, item, ctx), order);
        }
    }

    private Comparator<ColumnValue> comparatorFor(DifferenceDisplayType displayType) {
        return switch (displayType) {
            case VALUES -> byValueDesc;
            case PERCENTAGES -> byPercentageDesc;
        };
    }

    private void insertSorted(DefaultMutableTreeNode parent, ResultEntry childNode, Comparator<ColumnValue> by) {
        ColumnValue value = childNode.getValue();
        for (int i = 0; i < parent.getChildCount(); i++) {
            ResultEntry candidate = (ResultEntry) parent.getChildAt(i);
            // Inserts before the first child that should follow, so equal values keep insertion
            // order, e.g. a new 50 among 90, 50, 10 lands at index 2; every existing child must be
            // a ResultEntry or the cast fails.
            if (by.compare(value, candidate.getValue()) < 0) {
                parent.insert(childNode, i);
                return;
            }
        }
        parent.add(childNode);
    }

    private BasePayloadInfo findMatching(BasePayloadInfo target, List<BasePayloadInfo> candidates) {
        String targetDescription = target.getDescription();

        for (BasePayloadInfo candidate : candidates) {
            if (targetDescription.equals(candidate.getDescription())) {
                return candidate;
            }
        }

        return null;
    }

    private ResultEntry createEntry(BasePayloadInfo first, BasePayloadInfo second, ResultContext ctx) {
        // A missing side contributes 0 time and 0 count.
        ColumnValue value = createValue(timeOf(first), timeOf(second));
        ColumnValue count = createValue(countOf(first), countOf(second));

        return newEntry(value, count, descriptionOf(first, second), ctx.getFactory());
    }

    protected ResultEntry newEntry(ColumnValue value, ColumnValue count, String description, ResultFactory factory) {
        return new ResultEntry(factory, value, count, description);
    }

    private long timeOf(BasePayloadInfo item) {
        // Which time is read depends on the statistics holder's current time mode.
        return item == null ? 0 : item.getTime(statistics.getTimeMode().getValue());
    }

    private long countOf(BasePayloadInfo item) {
        return item == null ? 0 : item.getCount();
    }

    private String descriptionOf(BasePayloadInfo first, BasePayloadInfo second) {
        // Takes the first side's description when present; every call from addEntries has at least
        // one side non-null.
        return first == null ? second.getDescription() : first.getDescription();
    }
}
