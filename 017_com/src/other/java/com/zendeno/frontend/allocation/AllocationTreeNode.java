/*
 * A call-tree node that reports allocated memory and allocation counts for one method, read from
 * its range bound. Own values come from subtracting the children's bound values from the node's
 * total. The count paths skip merged children, while getOwnSize subtracts every child when the
 * tree is not inclusive. appendSummary builds the shared percent-and-size text for both the HTML
 * tooltip label and the plain label text, and returns the count so each caller can add it in its
 * own wording. Marking combines a local flag with the mark-all state of the marks object.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.core.model.StackFrame;
import com.zendeno.core.model.TimeRange;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.settings.view.ViewSettings;
import com.zendeno.frontend.support.values.ValueFormatter;
import com.zendeno.frontend.support.values.units.MetricKind;
import com.zendeno.frontend.views.panels.invocation.CallTree;
import com.zendeno.frontend.tree.invocation.MethodNode;

import javax.swing.tree.TreePath;

public class AllocationTreeNode extends MethodNode {
    /**
     * Local mark flag only; isMarked also returns true whenever all marks are set, whatever this
     * flag holds.
     */
    private boolean marked = false;

    public AllocationTreeNode(TimeRange.RangeBound bound, CallTree tree) {
        super(bound, tree);
    }

    @Override
    protected ViewSettings getSettings() {
        return ((AllocationTree)getTree()).getSettings();
    }

    public boolean isMarked() {
        return getMarks().isMarkedAll() || marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * A node with an empty range returns false, so it is not reported as allocation-free even if
     * its count is zero.
     */
    @Override
    public boolean hasNoAllocations() {
        if (getBound().getRange().isEmpty()) {
            return false;
        }
        return getOwnAllocationCount() == 0;
    }

    /**
     * Total count minus the counts of non-merged children. For example, a total of 100 with a
     * non-merged child of 30 and a merged child of 20 gives 70. Returns 0 when the node has no
     * bound.
     */
    public int getOwnAllocationCount() {
        int ownAllocationCount;
        ownAllocationCount = 0;

        if (getBound() != null) {
            ownAllocationCount = getBound().getCount();

            int childCount = getChildCount();
            for (int i=0; i<childCount; i++) {
                MethodNode childNode = (MethodNode) getChildAt(i);

                if (!childNode.isMerged()) {
                    ownAllocationCount -= childNode.getBound().getCount();
                }
            }
        }

        return ownAllocationCount;
    }

    /**
     * In exclusive mode every child's size is subtracted, merged or not, unlike the count paths.
     * In inclusive mode the full bound size is returned.
     */
    @Override
    protected long getOwnSize() {
        long ownSize = getBound().getSize();

        if (isExclusive()) {
            int allocationChildCount = getChildCount();

            for (int i=0; i<allocationChildCount; i++) {
                MethodNode child = (MethodNode) getChildAt(i);
                ownSize -= child.getBound().getSize();
            }
        }

        return ownSize;
    }

    private boolean isExclusive() {
        return !((AllocationTree)getTree()).isInclusive();
    }

    /**
     * HTML tooltip text; a node without data gets a fixed error string instead.
     */
    @Override
    public String getLabel() {
        if (!hasData()) {
            return "<error>";
        }

        StringBuffer label = new StringBuffer("<html><b>");
        label.append(com.commons.base.html.HtmlUtils.escape(getName()));
        label.append("</b><br>Allocated memory: ");

        // a merged node reports the values of its parent
        AllocationTreeNode sizeNode = isMerged() ? (AllocationTreeNode) getParent() : this;

        // For a merged node, the parent's own share (its total minus its non-merged children) is
        // shown. Otherwise this node's total is shown, not its own share.
        int allocationCount = sizeNode.appendSummary(label, isMerged());
        
        label.append("<br>Allocation count: ");
        label.append(FrontendApplication.formatCount(allocationCount));

        label.append("<br>Depth: ");
        // A failure to read the depth is printed together with the tree path, and the label is
        // still built, so " levels" follows with no number.
        try {
            label.append((int) sizeNode.getStackInfo().frames.getDepth());
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
        }
        label.append(" levels");

        return label.toString();
    }

    /**
     * The plain label shows the own share in exclusive mode and totals in inclusive mode, as
     * "<percent>% - <size> - <count> alloc. " followed by the details.
     */
    @Override
    protected void updateLabelText() {
        if (!hasData()) {
            return;
        }

        StringBuffer text = new StringBuffer();

        int count = appendSummary(text, isExclusive());

        text.append(" - ");
        text.append(FrontendApplication.formatCount(count));
        text.append(" alloc. ");

        appendDetails(text);
        this.text = text.toString();
    }

    /**
     * Appends the percent and the formatted size, but returns the count instead of appending it.
     * With own set, a total of 500 bytes and 10 allocations with one non-merged child of 200 bytes
     * and 4 allocations gives 300 bytes and returns 6.
     */
    protected int appendSummary(StringBuffer labelBuf, boolean own) {
        labelBuf.append(getPercentText());
        labelBuf.append("% ");
        labelBuf.append("- ");

        TimeRange.RangeBound bound = getBound();
        long size = bound.getSize();
        int count = bound.getCount();;

        // subtract the values of non-merged children to get the node's own share
        if (own) {
            int childCount = getChildCount();
            
            for (int i = 0; i < childCount; i++) {
                MethodNode child = (MethodNode) getChildAt(i);

                if (!child.isMerged()) {
                    TimeRange.RangeBound childBound = child.getBound();
                    count -= childBound.getCount();
                    size -= childBound.getSize();
                }
            }
        }

        // The size unit comes from the view settings of the owning allocation tree.
        ValueFormatter.appendValue(labelBuf, size, MetricKind.SIZE, getSettings().getSizeUnit());
        return count;
    }

    @Override
    protected void appendDetails(StringBuffer label) {
        if (frameType == StackFrame.UNRECORDED) {
            label.append("unrecorded objects");
        } else {
            super.appendDetails(label);
        }
    }
}
