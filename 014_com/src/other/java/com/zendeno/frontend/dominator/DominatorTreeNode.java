/*
 * Tree node of the biggest-objects tree whose treemap layout, its total and depth, is updated only
 * while the owning BiggestObjectsTreeView is active. The constructor seeds the total with the
 * object's size. setParent records the depth and, when the new parent is still a leaf, subtracts
 * the parent object's count from the parent's total. Overflow depends on a placeholder child or on
 * the depth relative to the page summary's count.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.treemap.DepthValue;
import com.welneria.framework.gui.treemap.LayoutBox;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.heap.ClassModel;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.common.values.ValueKind;
import com.zendeno.frontend.objectset.panel.ObjectSetPanel;
import com.zendeno.frontend.views.heap.tabs.trees.PlaceholderNode;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A node in the dominator tree as well as the tree root.
 */
public class DominatorTreeNode extends BaseTreeNode {

    private BiggestObjectsTreeView model;

    public DominatorTreeNode(BaseTreeModel object, BiggestObjectsTreeView model) {
        super(object);
        this.model = model;
        initialize();
        if (object != null && isModelActive())
            getLayout().total = object.getSize();
    }

    public BiggestObjectsTreeView getModel() {
        return model;
    }

    @Override
    protected boolean isSelectable(BaseTreeModel object) {
        return object.isSelectable();
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        if (isModelActive()) {
            // Depth is the path length minus one, so a child of the root gets depth 1.
            getLayout().depth = new DepthValue(getPath().length - 1);
            // Runs only while the new parent has no children, so that parent's total drops by its
            // object's count: a size of 1000 with count 40 leaves 960. The cast requires the
            // parent to be a DominatorTreeNode.
            if (newParent != null && newParent.isLeaf()) {
                DominatorTreeNode parentNode = (DominatorTreeNode) getParent();
                BaseTreeModel parentObject = parentNode.getObject();
                if (parentObject != null)
                    parentNode.getLayout().total -=
                            parentObject.getCount();
            }
        }
    }

    @Override
    protected boolean isModelActive() {
        return model != null && model.isActive();
    }

    // Overflowed when only a placeholder child is present or the relative depth reaches 25 levels
    @Override
    public boolean isOverflowed() {
        return (getChildCount() == 1 && getChildAt(0) instanceof PlaceholderNode)
                || computeDepth() >= 25;
    }

    /**
     * Layout depth minus the summary count: depth 30 with count 3 gives 27, which reaches the
     * limit of 25. A missing depth counts as 0, and any exception is printed with the node's path
     * and also yields 0.
     */
    private int computeDepth() {
        try {
            LayoutBox layout = getLayout();
            if (layout.depth == null)
                return 0;
            else
                return (int) layout.depth.getValue() - getPage().getSummary().getCount();
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
            return 0;
        }
    }

    private BiggestObjectsPage getPage() {
        return (BiggestObjectsPage) model.getPage();
    }

    @Override
    public String getShortName() {
        // Keeps the text after the last dot, so "a.b.Foo" becomes "Foo"; a name without a dot is
        // returned whole.
        String name = getFullName();
        int p = name.lastIndexOf('.');
        if (p > -1)
            name = name.substring(p + 1);
        return name;
    }

    @Override
    public String getTooltipHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><b>");
        sb.append(getFullName());
        sb.append("</b><br>");

        BiggestObjectsPage page = getPage();
        BaseTreeModel object = getObject();
        if (page.getSettings().isShowObjectIds()) {
            sb.append("<br>Object ID: ");
            sb.append(page.getHeapContext().formatObjectSet(object));
        }
        ValueFormatter.appendValue(sb, object.getSize(), ValueKind.SIZE, page.getSettings().getSizeScale());
        String percentText = getPercentText();
        if (percentText.length() > 0) {
            sb.append(" (");
            sb.append(percentText);
            sb.append("%)");
        }
        sb.append("<br>Depth: ");
        // If the depth cannot be read, the error is printed and the tooltip ends with " levels"
        // and no number.
        try {
            sb.append((int) getLayout().depth.getValue());
        } catch (Exception e) {
            System.err.println(new TreePath(getPath()));
            e.printStackTrace();
        }
        sb.append(" levels");
        return sb.toString();
    }

    @Override
    protected ObjectSetPanel getContextPanel() {
        return getPage().getHeapContext();
    }

    @Override
    public String getKind() {
        BaseTreeModel object = getObject();
        if (object instanceof ClassModel)
            return kindLabel(object);
        else
            return super.getKind();
    }

    /**
     * The argument must be a ClassModel. Class loaders are checked before classes, and any other
     * class model is labelled "instances".
     */
    public static String kindLabel(BaseTreeModel object) {
        ClassModel classModel = (ClassModel) object;
        if (classModel.isClassLoader())
            return "classLoader";
        else if (classModel.isClass())
            return "class";
        else
            return "instances";
    }

    @Override
    public TreeModel getTypedModel() {
        return getModel();
    }
}
