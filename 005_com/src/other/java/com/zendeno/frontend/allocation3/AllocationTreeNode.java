/*
 * Tree node for allocation views; it turns a CallTreeNode2's size value and hit count into a
 * description with size, count and abbreviation. When the context is a RecordingFlags with object
 * tracking off, the node works in an exclusive view: children's values and hit counts are
 * subtracted from its own in getNodeValue and in the description. The self allocation count
 * subtracts children only when GC tracking is on; it feeds isEmptyAllocation and the exported
 * count attribute. The abbreviation in count text depends on whether the owner is a hot-spot view,
 * not on the hotSpot flag.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.classfile.NumberFormatter;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeMetrics;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.MovedNodeInfo;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation2.RecordingFlags;
import com.zendeno.frontend.d.display.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.display.units.SizeScale;
import com.zendeno.view.settings.ScaledViewSettings;

import java.util.Map;

public class AllocationTreeNode extends CallTreeNode {

    /**
     * Both labels are resolved once when the class loads and are also used by the legend renderer.
     */
    public static final String ALLOCATIONS_ABBREVIATION = FrontendMessages.getMessage("allocations.abbreviation");
    public static final String HOT_SPOT_ABBREVIATION = FrontendMessages.getMessage("hot.spot.allocations.abbreviation");

    /**
     * Set from outside by the legend renderer's prepareNode; false until then.
     */
    private boolean hotSpot = false;

    public AllocationTreeNode(CallTreeNode2 tn, ThreadTreeModel model) {
        super(tn, model);
    }

    @Override
    public ScaledViewSettings getViewSettings() {
        return getTreeContext().getViewSettings();
    }

    public boolean isHotSpot() {
        return hotSpot;
    }

    public void setHotSpot(boolean hotSpot) {
        this.hotSpot = hotSpot;
    }

    @Override
    public boolean isEmptyAllocation() {
        // A terminal child counts as an allocation even when the self count is zero.
        if (getTree().hasTerminalChild()) {
            return false;
        }

        // Example: hit count 10 with child hits 4 and 6 and GC tracking on gives 0, so the node is
        // empty.
        return getSelfAllocationCount() == 0;
    }

    /**
     * Nothing is cached; each call walks the children again.
     */
    public int getSelfAllocationCount() {
        int selfCount = 0;
        if (getTree() != null) {
            int hitCount = getTree().getHitCount();
            selfCount = hitCount;
            // Children's hits are subtracted only when the context reports GC tracking. Otherwise
            // the node's own hit count is returned unchanged.
            if (getTreeContext() instanceof RecordingFlags &&
                ((RecordingFlags)getTreeContext()).isGcTrackingEnabled()) {
                for (int i = 0, n = getChildCount(); i < n; i++) {
                    selfCount -= ((CallTreeNode)getChildAt(i)).getTree().getHitCount();
                }
            }
        }
        return selfCount;
    }

    @Override
    protected long getNodeValue() {
        // Example in the exclusive view: value 1000 with child values 300 and 200 gives 500.
        long value = getTree().getValue();
        if (isExclusiveView()) {
            for (int i = 0, n = getChildCount(); i < n; i++) {
                value -= ((CallTreeNode)getChildAt(i)).getTree().getValue();
            }
        }
        return value;
    }

    /**
     * The view is exclusive when object tracking is off. A context that is not RecordingFlags is
     * never exclusive.
     */
    private boolean isExclusiveView() {
        CallTreeContext context = getTreeContext();
        if (context instanceof RecordingFlags) {
            return !((RecordingFlags)context).isObjectTrackingEnabled();
        }
        return false;
    }

    @Override
    protected void resetDescription() {
        // When the node is not loaded, the previous description is kept.
        if (!ensureLoaded()) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        appendSummary(builder);
        appendText(builder, false);
        if (getTree() instanceof NodeMetrics) {
            NodeMetrics metrics = (NodeMetrics)getTree();
            // The inline part is added only when the metrics have samples. isLeaf chooses the
            // first message argument, 1 or 0.
            if (metrics.getSampleCount() > 0) {
                builder.append(" (");
                builder.append(FrontendMessages.getMessage("0.from.inline.execution", metrics.isLeaf() ? 1 : 0, describeInlineSize(metrics)));
                builder.append(")");
            }
        }

        description = builder.toString();
    }

    private String describeInlineSize(NodeMetrics metrics) {
        StringBuilder result = new StringBuilder();
        // The root value is shown only when positive; the sample count always follows.
        if (metrics.getRootValue() > 0) {
            ValueFormatter.appendValue(result, metrics.getRootValue(), StatisticsUnit.SIZE, getSizeScale());
            result.append(" - ");
        }
        appendCountText(result, metrics.getSampleCount());
        return result.toString();
    }

    private SizeScale getSizeScale() {
        // Expects the context's scale to be a SizeScale; any other scale type fails the cast.
        return (SizeScale)getTreeContext().getScale();
    }

    private void appendSummary(StringBuilder builder) {
        // Value and count are written only when appendDetail reports that more text should follow.
        if (appendDetail(builder)) {
            // The returned count is exclusive or inclusive to match the value, so both halves of
            // the summary agree.
            int count = appendValueAndCount(builder, isExclusiveView());
            builder.append(" - ");
            appendCountText(builder, count);
            builder.append(" ");
        }
    }

    private boolean isJfrMode() {
        return getTreeContext().getTreeModel().isJfr();
    }

    private void appendCountText(StringBuilder builder, int count) {
        builder.append(NumberFormatter.formatLong(count));
        builder.append(" ");
        if (getTreeModel2().getOwner().isHotSpotView()) {
            builder.append(HOT_SPOT_ABBREVIATION);
        }
        else {
            builder.append(ALLOCATIONS_ABBREVIATION);
        }
    }

    protected int appendValueAndCount(StringBuilder builder, boolean exclusiveView) {
        // Hidden synthetic nodes get no percentage prefix.
        if (!isHiddenSynthetic()) {
            builder.append(getPercentText());
            builder.append("% ");
            builder.append("- ");
        }

        CallTreeNode2 tree = getTree();
        long value = tree.getValue();
        int hitCount = tree.getHitCount();
        // Hits and value are reduced child by child together, so the count and the size describe
        // the same part of the tree.
        if (exclusiveView) {
            for (int i = 0, n = getChildCount(); i < n; i++) {
                CallTreeNode2 child = ((CallTreeNode)getChildAt(i)).getTree();
                hitCount -= child.getHitCount();
                value -= child.getValue();
            }
        }
        ValueFormatter.appendValue(builder, value, StatisticsUnit.SIZE, getTreeContext().getScale());

        // In JFR mode, an estimated-total marker is added when values are visible.
        if (isJfrMode() && getTreeContext().isValueVisible()) {
            ValueFormatter.appendEstimatedTotal(builder);
        }

        return hitCount;
    }

    @Override
    protected boolean appendDetailFor(StringBuilder builder, MovedNodeInfo details) {
        boolean r = true;
        // Only a positive moved value adds text; otherwise r stays true and the caller goes on
        // with the regular summary.
        if (details.getMovedValue() > 0) {
            // A leading separator is needed only when some text already precedes it.
            if (builder.length() > 0) {
                builder.append("- ");
            }
            builder.append("moved ");
            ValueFormatter.appendValue(builder, details.getMovedValue(), StatisticsUnit.SIZE, getSizeScale());
            builder.append(' ');
            appendCountText(builder, details.getMovedCount());
            builder.append(" ");
            // the separator is only needed if a remaining value follows
            r = details.getValue() != 0 || details.getHitCount() != 0;
            if (r) {
                builder.append(" - ");
            }
        }
        return r;
    }

    @Override
    public void appendLabel(StringBuilder result, boolean shortDescription,
                            MethodDescriptor2 description, AggregationLevel timeRange) {
        // Unrecorded entries get a fixed label instead of the method text.
        if (description != null && description.isUnrecorded()) {
            result.append(FrontendMessages.getMessage("unrecorded.objects.node.label"));
        }
        else {
            super.appendLabel(result, shortDescription, description, timeRange);
        }
    }

    @Override
    protected void putTimeAttribute(Map<String, String> map, String key) {
        CallTreeContext context = getTreeContext();
        // Without allocation tracking, neither the inherited time attribute nor the count
        // attribute is written.
        if (context instanceof RecordingFlags &&
                ((RecordingFlags)context).isAllocationTrackingEnabled()) {
            super.putTimeAttribute(map, key);
            // Example: key "node" produces the attribute "nodeAllocationCount" holding the self
            // allocation count.
            map.put(key + "AllocationCount", String.valueOf(getSelfAllocationCount()));
        }
    }

    @Override
    protected String getLabel3() {
        return "allocationBytes";
    }
}
