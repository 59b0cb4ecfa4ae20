/*
 * Wraps one comparison entry as a call tree node and builds its label lazily from the formatted
 * first and second ranges, the node name and the entry's value text. The signature and qualified
 * class are shown only when siblings or the parent make them needed. The label is cached until
 * invalidate clears it through the subtree or refreshText handles it, and both report the change
 * to the owning model. Expansion state is kept here so the panel can tell a first expansion from
 * later ones.
 */
package com.zendeno.frontend.calltree.node;

import com.zendeno.core.comm.aggregation.AggregationSettings;
import com.zendeno.core.comm.messages.ComparisonContext;
import com.zendeno.core.comm.messages.LoadState;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.chart.options.Scale;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.model.Range;
import com.zendeno.frontend.comparison.model.ValueFormatter;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.settings.DisplaySettings;
import com.zendeno.frontend.tables.MeasureUnit;

import javax.swing.tree.TreeNode;

/**
 * Base of tree nodes in profile call trees.
 */
public abstract class ProfileNode extends CallTreeNode {

    /**
     * Null only for the root, which makes the label empty, the bar length zero and the call
     * context null.
     */
    private ComparisonTreeNode data;

    private ProfileTreeModel model;

    private String text;

    private boolean expanded;

    protected ProfileNode(ComparisonTreeNode data, ProfileTreeModel model) {
        this.data = data;
        this.model = model;
    }


    public ComparisonTreeNode getData() {
        return data;
    }


    protected ProfileTreeModel getModel() {
        return model;
    }


    public void invalidate() {
        // The root always passes. Any other node whose label was never built is skipped together
        // with its whole subtree, so only nodes that already have a label are cleared and
        // reported.
        if (text != null || getParent() == null) {
            text = null;
            int size = getChildCount();
            for (int i = 0; i < size; i++) {
                TreeNode child = getChildAt(i);
                if (child instanceof ProfileNode) {
                    ((ProfileNode) child).invalidate();
                }
            }
            model.nodeChanged(this);
        }
    }


    public boolean isExpanded() {
        return expanded;
    }


    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }


    public String toString() {
        ensureText();
        return text;
    }


    private void ensureText() {
        if (text == null) text = buildText();
    }


    /**
     * Regenerate tree node label.
     * No-op if label was not generated already.
     */
    public void refreshText() {
        if (text != null) {
            ensureText();
            model.nodeChanged(this);
        }
    }


    /**
     * Both ranges use the panel's sort mode, but only the first gets the panel's unit and scale,
     * while the second is always shown as a count. The value text is recomputed on each build, so
     * the current settings apply.
     */
    private String buildText() {
        if (data == null) return "";

        ProfileTreePanel panel = model.getPanel();
        StringBuffer buffer = new StringBuffer();
        DisplaySettings settings = panel.getDisplaySettings();
        ValueFormatter.appendFormatted(buffer, getFirstRange(), settings.getSortBy(),
                panel.getType(), (Scale) panel.getDisplaySettings().getScale(), true, false);
        buffer.append(" ");
        ValueFormatter.appendFormatted(buffer, getSecondRange(), settings.getSortBy(),
                MeasureUnit.COUNT, null, false, false);
        buffer.append(" ");
        buffer.append(getName());
        buffer.append(" ");
        data.updateValueText(settings.isAlwaysShowSignature() || hasSameNamedSibling(),
                settings.isAlwaysShowFQN() || isDifferentFromParent(), getDisplayMode());
        buffer.append(data.getValueText());
        return buffer.toString();
    }


    protected Range getSecondRange() {
        return data.getSecondRange();
    }


    protected Range getFirstRange() {
        return data.getFirstRange();
    }


    protected abstract String getName();


    /**
     * Determines whether the fully-qualified name is to be displayed for this node.
     * FQN is displayed if it differs from the parent node.
     *
     * @return <code>true</code> if FQN is to be displayed
     */
    private boolean isDifferentFromParent() {
        ClassInfo classData = getCallData();
        // A missing or not-loaded class always shows the qualified name, and so does a parent with
        // no class. The root's children therefore always show it, because the root has no data and
        // so no context.
        if (classData == null || classData.getKind() == LoadState.NOT_LOADED) return true;

        ClassInfo classData2 = ((ProfileNode) parent).getCallData();
        if (classData2 == null) return true;

        return !classData.getName().equals(classData2.getName());
    }


    public ClassInfo getCallData() {
        MethodRef method = getContext();
        if (method == null) return null;

        return method.getDeclaringClassInfo();
    }


    public MethodRef getContext() {
        if (data == null) return null;
        // Resolves the entry's value through its comparison context into a method reference, or
        // returns null when there is no data.
        return data.getContext().getMethod(data.getValue());
    }


    protected ComparisonContext getFilter() {
        return data.getContext();
    }


    protected AggregationSettings getDisplayMode() {
        return model.getPanel().getRequest();
    }


    /**
     * Determines whether the method signature is to be displayed for this node.
     * Only methods of the same name and the same declaring class are disambiguated
     * by signature. Otherwise, the regular method name is displayed.
     *
     * @return <code>true</code> if signature is to be displayed for this node
     */
    private boolean hasSameNamedSibling() {
        String name2 = getContext().getMethodName();
        ClassInfo classData = getCallData();

        // Scans the siblings in order and decides on the first one with the same method name. The
        // signature is shown only if that sibling's declaring class is the same instance, compared
        // by reference.
        ProfileNode ancestor = (ProfileNode) getParent();
        int size = ancestor.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode child = ancestor.getChildAt(i);
            if (child == this || !(child instanceof ProfileNode)) continue;
            ProfileNode node = (ProfileNode) child;

            if (node.getContext().getMethodName().equals(name2))
                return node.getCallData() == classData;
        }
        return false;
    }


    public String getMethodName2() {
        return getContext().getMethodName();
    }


    public SessionConfig2 getView() {
        return data.getContext().getSessionConfig();
    }


}
