/*
 * Represents one row of an allocation call tree, reading byte sizes and allocation counts from the
 * wrapped CallTreeNode2. It turns them into the row label, the HTML display text and exported
 * statistics. In an allocation view totals are kept as they are; otherwise the children's values
 * are subtracted. When inline counts are on, hidden children are taken out of the counts. The
 * forced flag is set from outside by the cell renderer and widens when stats are recorded.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.backend.settings.DataSettings;
import com.zendeno.backend.settings.display.DisplayOptions;
import com.zendeno.core.calltree.AsyncNode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.events.TimedProfileNode;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.display.base.ValueFormatter;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.views.memory.AllocationOptions;

import java.util.Map;

public class AllocationNode extends CallTreeNode {
    /**
     * Both strings are resolved once, when the class loads; appendCount picks one by whether the
     * tree view is a hot spot view.
     */
    public static final String allocationsAbbreviation = FrontendMessages.getMessage("allocations.abbreviation");
    public static final String hotSpotAllocationsAbbreviation = FrontendMessages.getMessage("hot.spot.allocations.abbreviation");

    private boolean forced = false;

    public AllocationNode(CallTreeNode2 ri, ThreadTreeModel model) {
        super(ri, model);
    }

    @Override
    public DataSettings getSettings() {
        return getContext().createDataRequest();
    }

    public boolean getRecordStats() {
        // Stats are recorded for every node of an aggregated model and otherwise only for forced
        // nodes.
        return getModel().isAggregated() || forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    @Override
    public boolean isEmptyAllocation() {
        // Leaf-only call trees are never treated as empty, whatever their count.
        if(getCallTree().isLeafOnly()) {
            return false;
        }
        return isRemote() == 0;
    }

    /**
     * Returns the node's allocation count, less the counts of hidden children when inline counts
     * are enabled; for example, 10 allocations with hidden children of 3 and 4 give 3, and a node
     * with no call tree gives 0.
     */
    public int isRemote() {
        int value = 0;
        if(getCallTree() != null) {
            value = getCallTree().getCount();
            if(((AllocationOptions)getContext()).hasInlineCounts()) {
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    CallTreeNode child = (CallTreeNode)getChildAt(i);
                    if(!child.isVisible()) {
                        value -= child.getCallTree().getCount();
                    }
                }
            }
        }
        return value;
    }

    @Override
    protected long getTotal() {
        // Outside allocation views every child's value is subtracted, so 100 bytes with children
        // of 30 and 50 yields a self value of 20.
        long result = getCallTree().getValue();
        if(isSelfValueSubtracted()) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                CallTreeNode child = (CallTreeNode)getChildAt(i);
                result -= child.getCallTree().getValue();
            }
        }
        return result;
    }

    private boolean isSelfValueSubtracted() {
        return !((AllocationOptions)getContext()).isAllocationView();
    }

    @Override
    public String getDisplayText() {
        if (!isResolved()) {
            // Unresolved nodes get only the error label in angle brackets and no figures.
            return '<' + FrontendMessages.getMessage("error.label") + '>';
        }

        StringBuilder result = new StringBuilder();
        result.append("<html><b>");
        result.append(com.welneria.framework.text.HtmlExport.escape(getFullText()));
        result.append("</b>");
        result.append("<br>").append(FrontendMessages.getMessage("allocated.memory.label")).append(" ");
        int allocations;
        AllocationNode self = this;
        if(isVisible()) {
            // A visible node reports its parent's figures, with the parent's hidden children
            // subtracted because fullTree is then true; a hidden node reports its own full values.
            self = (AllocationNode)getParent();
        }
        allocations = self.appendAllocatedBytesCount(result, isVisible());
        result.append("<br>").append(FrontendMessages.getMessage("allocation.count.label")).append(" ");
        result.append(FrontendApplication.formatNumber(allocations));
        appendNodeDetails(self, result);
        return result.toString();
    }

    @Override
    protected void resetLabel() {
        if (!isResolved()) return;

        StringBuilder builder = new StringBuilder();
        appendSelfAllocations(builder);
        appendText(builder, false);
        if(getCallTree() instanceof AsyncNode) {
            AsyncNode node = (AsyncNode)getCallTree();
            if(node.getInlineCount() > 0) {
                builder.append(" (");
                // The first argument picks the message form by whether the node itself is inlined
                // (1 or 0), and the second is the size and count text.
                builder.append(FrontendMessages.getMessage("0.from.inline.execution", node.isInlined() ? 1 : 0, describeInlineAllocations(node)));
                builder.append(")");
            }
        }
        label = builder.toString();
    }

    private String describeInlineAllocations(AsyncNode node) {
        StringBuilder builder = new StringBuilder();
        // The size and its separator are left out when no inline memory size is recorded, leaving
        // only the count.
        if (node.getMemorySize() > 0)
        {
            ValueFormatter.appendValue(builder, node.getMemorySize(), StatisticsUnit.SIZE, (DisplayOptions) getSettings().getDisplayOptions());
            builder.append(" - ");
        }
        appendCount(builder, node.getInlineCount());
        return builder.toString();
    }

    private void appendSelfAllocations(StringBuilder result) {
        if(hasSelfAllocations(result)) {
            // Here fullTree follows isSelfValueSubtracted, so hidden children are removed only
            // outside allocation views; the label reads size, a dash, then the count with its
            // abbreviation.
            int count = appendAllocatedBytesCount(result, isSelfValueSubtracted());
            result.append(" - ");
            appendCount(result, count);
            result.append(" ");
        }
    }

    private boolean isJfrMode() {
        return getContext().getView().isJfrRecording();
    }

    private void appendCount(StringBuilder result, int newValue) {
        result.append(FrontendApplication.formatNumber(newValue));
        result.append(" ");
        if(getModel().getTreeView().isHotSpotView()) {
            result.append(hotSpotAllocationsAbbreviation);
        } else {
            result.append(allocationsAbbreviation);
        }
    }

    /**
     * Appends an optional percentage prefix and the formatted size, plus an estimate marker for
     * JFR recordings, and returns the count without appending it; with fullTree, a value of 1000
     * and count of 10 with a hidden child of 400 bytes and 4 allocations give 600 bytes and 6.
     */
    protected int appendAllocatedBytesCount(StringBuilder result, boolean fullTree) {
        if (!isPercentageHidden()) {
            result.append(getPercent());
            result.append("% ");
            result.append("- ");
        }
        CallTreeNode2 node = getCallTree();
        long size = node.getValue();
        int count = node.getCount();
        if(fullTree) {
            int childs = getChildCount();
            for (int i = 0; i < childs; i++) {
                CallTreeNode childNode = (CallTreeNode)getChildAt(i);
                if (!childNode.isVisible()) {
                    CallTreeNode2 child = childNode.getCallTree();
                    count -= child.getCount();
                    size -= child.getValue();
                }
            }
        }
        ValueFormatter.appendValue(result, size, StatisticsUnit.SIZE, (DisplayOptions) getSettings().getDisplayOptions());
        if(isJfrMode()) {
            ValueFormatter.appendEstimate(result);
        }
        return count;
    }

    @Override
    protected boolean appendRecursionDetails(StringBuilder result, TimedProfileNode timedNode) {
        boolean appended = true;
        // Moved allocations are prefixed with a dash only when text already precedes them.
        if (timedNode.getMovedValue() > 0) {
            DataSettings treeSettings = getSettings();
            if(result.length() > 0) {
                result.append("- ");
            }
            result.append("moved ");
            ValueFormatter.appendValue(result, timedNode.getMovedValue(), StatisticsUnit.SIZE, (DisplayOptions) treeSettings.getDisplayOptions());
            result.append(' ');
            appendCount(result, timedNode.getMovedCount());
            result.append(" ");
            // The trailing dash is added only if the node has its own value or count; otherwise
            // false reports that nothing follows. With no moved value the method returns true
            // without appending anything.
            if(timedNode.getValue() != 0 || timedNode.getCount() != 0) {
                result.append(" - ");
            } else appended = false;
        }
        return appended;
    }

    @Override
    public void appendLabel(StringBuilder buffer, boolean unresolved, FrameRef info, AggregationLevel removedNodes) {
        // Frames standing for unrecorded objects get a fixed label instead of the usual frame
        // text.
        if (info != null && info.isUnrecordedObjects()) {
            buffer.append(FrontendMessages.getMessage("unrecorded.objects.node.label"));
        } else {
            super.appendLabel(buffer, unresolved, info, removedNodes);
        }
    }


    @Override
    protected void addStatistics(Map<String, String> attributes, String prefix) {
        if(getContext() instanceof AllocationOptions) {
            if(((AllocationOptions)getContext()).hasAllocationCounts()) {
                super.addStatistics(attributes, prefix);
                // The key is the prefix followed by AllocationCount, and its value is the same
                // inline-adjusted count that isRemote returns; nothing is added unless the context
                // reports allocation counts.
                attributes.put(prefix + "AllocationCount", String.valueOf(isRemote()));
            }
        }
    }

    @Override
    protected String getValueName()
    {
        return "allocationBytes";
    }
}
