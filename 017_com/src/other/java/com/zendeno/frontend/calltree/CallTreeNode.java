/*
 * Tree node for one call-tree entry, wrapping a NodeData and its owning ProfileTreeModel. Its
 * display text (time metric, count metric, subclass detail and flags) is built lazily on the first
 * toString and then cached. refresh clears that cache through the rendered part of the tree and
 * notifies the model, so the next paint rebuilds the text with the current view options. The stack
 * frame and method id are looked up through the data's heap view on every call.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calls.MethodId;
import com.zendeno.core.calls.StackFrame;
import com.zendeno.core.comm.naming.NameKind;
import com.zendeno.core.comm.payload.HeapView;
import com.zendeno.core.comm.payload.NodeKind;
import com.zendeno.frontend.views.base.metrics.MetricKind;
import com.zendeno.frontend.views.base.tree.TreeNodeBase;
import com.zendeno.frontend.comparison.tree.delta.MetricValue;
import com.zendeno.frontend.comparison.tree.delta.NodeData;
import com.zendeno.frontend.comparison.tree.delta.NodeTextWriter;
import com.zendeno.frontend.model.ProfileView;
import com.zendeno.frontend.model.options.display.ViewOptions;
import com.zendeno.frontend.model.options.sorting.SortOrder;

import javax.swing.tree.TreeNode;

public abstract class CallTreeNode extends TreeNodeBase {
    private NodeData data;
    private ProfileTreeModel model;
    /**
     * Stays null until the text is first built, and is null again after refresh.
     */
    private String cachedText;
    private boolean expanded;

    protected CallTreeNode(NodeData data, ProfileTreeModel model) {
        this.data = data;
        this.model = model;
    }

    public NodeData getData() {
        return data;
    }

    protected ProfileTreeModel getModel() {
        return model;
    }

    /**
     * A non-root node whose text was never built has not been shown, so it and its subtree are
     * skipped; the root always goes ahead. Children are cleared before nodeChanged fires for this
     * node.
     */
    public void refresh() {
        if (cachedText == null && getParent() != null) {
            return;
        }
        cachedText = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = getChildAt(i);
            if (child instanceof CallTreeNode) {
                ((CallTreeNode) child).refresh();
            }
        }
        model.nodeChanged(this);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        ensureText();
        return cachedText;
    }

    private void ensureText() {
        if (cachedText == null) {
            cachedText = buildText();
        }
    }

    public void invalidateText() {
        if (cachedText != null) {
            ensureText();
            model.nodeChanged(this);
        }
    }

    private String buildText() {
        // Null data, as in a root without data, gives empty text.
        if (data == null) {
            return "";
        }
        CallTreePanel view = model.getPanel();
        StringBuffer buffer = new StringBuffer();
        ViewOptions options = view.getViewOptions();
        // The time metric is written with the panel's metric kind and sort order; the count metric
        // below uses neither.
        NodeTextWriter.appendMetric(buffer, getTimeValue(), options.getDisplayMode(), view.getMetricKind(),
                (SortOrder) view.getViewOptions().getSortOrder(), true, false);
        buffer.append(" ");
        NodeTextWriter.appendMetric(buffer, getCountValue(), options.getDisplayMode(), MetricKind.COUNT, null, false, false);
        buffer.append(" ");
        buffer.append(describeExtra());
        buffer.append(" ");
        // applyFlags updates the data's flags from these choices before getFlagsText reads them,
        // so the two calls must stay in this order.
        boolean showSiblings = options.isShowSiblingMethods() || hasSiblingWithSameMethod();
        boolean showParents = options.isShowParentMethods() || isSameMethodAsParent();
        data.applyFlags(showSiblings, showParents, getSessionContext());
        buffer.append(data.getFlagsText());
        return buffer.toString();
    }

    protected MetricValue getCountValue() {
        return data.getCountValue();
    }

    protected MetricValue getTimeValue() {
        return data.getTimeValue();
    }

    protected abstract String describeExtra();

    /**
     * Returns true when there is no method id, the frame is a cumulation class, the parent has no
     * method id, or the two signatures differ; only matching signatures give false.
     */
    private boolean isSameMethodAsParent() {
        MethodId methodId = getMethodId();
        if (methodId == null || methodId.getKind() == NodeKind.CUMULATION_CLASS) {
            return true;
        }
        MethodId parentId = ((CallTreeNode) parent).getMethodId();
        if (parentId == null) {
            return true;
        }
        return !methodId.getSignature().equals(parentId.getSignature());
    }

    @Override
    public MethodId getMethodId() {
        StackFrame stackFrame = getStackFrame();
        if (stackFrame == null) {
            return null;
        }
        return stackFrame.getMethodId();
    }

    /**
     * Finds the frame by its index in the data's heap view on each call; null data gives null.
     */
    @Override
    public StackFrame getStackFrame() {
        if (data == null) {
            return null;
        }
        return data.getHeapView().findFrame(data.getFrameIndex());
    }

    @Override
    protected HeapView getHeapView() {
        return data.getHeapView();
    }

    @Override
    protected NameKind getSessionContext() {
        return model.getPanel().getSessionContext();
    }

    /**
     * Scans the parent's other children for the first one whose frame has the same method name,
     * and returns whether its method id is the very same object. Later matches are never examined,
     * and when there is no match the result is false.
     */
    private boolean hasSiblingWithSameMethod() {
        String name = getStackFrame().getMethodName();
        MethodId methodId = getMethodId();
        CallTreeNode parent = (CallTreeNode) getParent();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode treeNode = parent.getChildAt(i);
            if (treeNode != this && treeNode instanceof CallTreeNode) {
                CallTreeNode node = (CallTreeNode) treeNode;
                if (node.getStackFrame().getMethodName().equals(name)) {
                    return node.getMethodId() == methodId;
                }
            }
        }
        return false;
    }

    public String getFrameMethodName() {
        return getStackFrame().getMethodName();
    }

    @Override
    public ProfileView getProfileView() {
        return data.getHeapView().getProfileView();
    }
}
