/*
 * Tree node wrapping one diff entry, whose label of the formatted delta, count change, subclass
 * label and description is built lazily and cached. invalidate clears the cache through the
 * subtree and notifies the model so rows are formatted again. Class and method info are looked up
 * through the context's selection. The expanded flag is kept for the view's single-child expansion
 * rule.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.response.ExpansionInfo;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.ComponentType;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.view.diff.DiffFormatter;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.session.Session;
import com.zendeno.session.views.comparison.ComparisonTree;
import com.zendeno.chart.options.UnitFamily;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class DiffCallTreeNode extends AbstractNodeIcon {
    /**
     * Null only for the root; several methods guard against it, while others dereference it
     * directly.
     */
    private DiffTreeNode context;
    private NodeTreeModel model;
    /**
     * Cached label; null means it was never built or has been cleared.
     */
    private String text;
    private boolean expanded;

    protected DiffCallTreeNode(DiffTreeNode context, NodeTreeModel model) {
        this.context = context;
        this.model = model;
    }

    public DiffTreeNode getContext2() {
        return context;
    }

    protected NodeTreeModel getModel() {
        return model;
    }

    public void invalidate() {
        // The root always continues because it has no parent; any other node whose text is already
        // null is skipped together with its subtree.
        if (text == null && getParent() != null) return;

        text = null;
        int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            TreeNode child = getChildAt(index);
            if (child instanceof DiffCallTreeNode) {
                ((DiffCallTreeNode) child).invalidate();
            }
        }

        // Tells the model the row changed, so the tree measures and paints it again.
        model.nodeChanged(this);
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public String toString() {
        ensureText();
        return text;
    }

    private void ensureText() {
        if (text == null) {
            text = buildText();
        }
    }

    public void refreshText() {
        // Nodes with no cached text are left alone; for the others the cached text is kept and the
        // model is notified.
        if (text == null) {
            return;
        }
        ensureText();
        model.nodeChanged(this);
    }

    private String buildText() {
        // The root has no diff data and is labelled with an empty string.
        if (context == null) {
            return "";
        }
        ComparisonTreeView view = getOwner();

        StringBuilder buffer = new StringBuilder();
        ComparisonTree settings = view.getSettings();
        // The main value is formatted with the view's value type and unit family, and the count
        // with CallTree.COUNT and no unit family.
        DiffFormatter.appendDiff(buffer, getDeltaValue(), settings.getDifferenceDisplayType(), view.getValueType(), (UnitFamily) view.getSettings().getUnitFamily(), true, false);
        buffer.append(" ");
        DiffFormatter.appendDiff(buffer, getCountValue(), settings.getDifferenceDisplayType(), CallTree.COUNT, null, false, false);
        buffer.append(" ").append(getLabel()).append(" ");

        // The signature is shown when the settings ask for it or a sibling has the same method
        // name, and the fully qualified name when the settings ask for it or the class differs
        // from the parent's.
        context.updateDescription(settings.isSignature() || hasSiblingWithSameMethod(), settings.isFullyQualified() || isNewClass(), getCumulationType());
        buffer.append(context.getDescription());

        return buffer.toString();
    }

    protected DiffValue getDeltaValue() {
        return context.getBaseValue();
    }

    protected DiffValue getCountValue() {
        return context.getCompareValue();
    }

    protected abstract String getLabel();

    /**
     * Example: a node in the same class as its parent, which is not a cumulation class, gives
     * false, so its class is not fully qualified unless the settings ask for it.
     */
    private boolean isNewClass() {
        HeapClassData classNode = getClassInfo();
        if (classNode == null) return true;
        if (classNode.getKind() == ComponentType.CUMULATION_CLASS) return true;

        // parent is assumed to be a DiffCallTreeNode; the root returns no class info, so its direct
        // children count as new classes.
        HeapClassData parentClass = ((DiffCallTreeNode) parent).getClassInfo();
        if (parentClass == null) return true;

        return !classNode.getClassName().equals(parentClass.getClassName());
    }

    @Override
    public HeapClassData getClassInfo() {
        MethodInfo2 methodInfo = getMethodInfo();
        if (methodInfo == null) return null;

        return methodInfo.getDeclaringType();
    }

    @Override
    public MethodInfo2 getMethodInfo() {
        if (context == null) return null;

        // The method is found by looking up this context's node in its selection; null for the
        // root.
        return context.getSelection().findEntry(context.getNode());
    }

    @Override
    protected ExpansionInfo getTypeResolver() {
        return context.getSelection();
    }

    @Override
    public Session getContext() {
        return context.getSelection().getSettings();
    }

    @Override
    protected GroupingType getCumulationType() {
        return getOwner().getAggregationLevel();
    }

    @Override
    protected String getDisplayName() {
        // The value type's toString in lower case also serves as the prefix of the keys written by
        // loadSettings.
        return getOwner().getValueType().toString().toLowerCase();
    }

    private ComparisonTreeView getOwner() {
        return model.getView();
    }

    /**
     * The first other diff sibling with the same method name decides: true only if it resolves to
     * the identical class object, e.g. run in two different classes gives false. This must not be
     * called on the root.
     */
    private boolean hasSiblingWithSameMethod() {
        String name = getMethodInfo().getMethodName();
        HeapClassData type = getClassInfo();
        DiffCallTreeNode parentNode = (DiffCallTreeNode) getParent();

        int childCount = parentNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode siblingNode = parentNode.getChildAt(i);
            if (siblingNode == this) continue;
            if (!(siblingNode instanceof DiffCallTreeNode)) continue;

            DiffCallTreeNode callTreeNode = (DiffCallTreeNode) siblingNode;
            if (callTreeNode.getMethodInfo().getMethodName().equals(name)) {
                return callTreeNode.getClassInfo() == type;
            }
        }

        return false;
    }

    public String getMethodName() {
        return getMethodInfo().getMethodName();
    }

    @Override
    public void loadSettings(Map values) {
        super.loadSettings(values);
        // Adds the keys <displayName>Delta, <displayName>Base, countDelta and countBase, each as a
        // string.
        putValues(context.getBaseValue(), getDisplayName(), values);
        putValues(context.getCompareValue(), "count", values);
    }

    private void putValues(DiffValue value, String name, Map values) {
        values.put(name + "Delta", String.valueOf(value.getDelta()));
        values.put(name + "Base", String.valueOf(value.getBaseValue()));
    }
}
