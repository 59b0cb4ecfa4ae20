/*
 * Renders rows of the biggest-objects tree by adding an instance-count value to each row and
 * choosing node icons from the page's grouping options. It also supplies the legend help for the
 * dominator tree and its two grouping node kinds. The owner is always treated as a
 * BiggestObjectsPage, and getOwner returns that same object through the cast.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.table.ColumnBinding;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.heap.ClassModel;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.NodeIcons;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.views.common.table.CellValues;
import com.zendeno.frontend.j.c.e.f.g.objects.AbstractTreeView;
import com.zendeno.frontend.j.c.e.f.g.objects.BaseTreeNode;
import com.zendeno.frontend.j.c.e.f.g.objects.ObjectTreeCellRenderer;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class DominatorCellRenderer extends ObjectTreeCellRenderer {

    public static final Icon CLASS_GROUPING_ICON = NodeIcons.classIcon;
    public static final Icon CLASS_LOADER_ICON = IconLoader.load("class_loader_16.png");

    /**
     * Adds three legend entries in order: the expansion hint, then the class-grouping icon and the
     * class-loader icon, each with its explanation.
     */
    public static void addHelpEntries(LegendSection section) {
        addLegend(section, "When you expand the node, you can follow <b>outgoing reference chains in the " + "dominator tree</b> to retained objects originating from this object.");
        section.addEntry(LegendEntry.ofIcon(DominatorCellRenderer.CLASS_GROUPING_ICON, "Class grouping", "This node " +
                "occurs when grouping the dominator tree by class names" +
                "<p>In that case, all references from classes with the same class name are grouped on the same level.</p>"));
        section.addEntry(LegendEntry.ofIcon(DominatorCellRenderer.CLASS_LOADER_ICON, "Class loader", "This " +
                "node occurs when class loader grouping is activated." +
                "<p>In that case, the top-level nodes show class loader instances that have loaded their " +
                "immediate children.</p>"));
    }

    public DominatorCellRenderer(BiggestObjectsPage owner, ColumnBinding columns, TreeCellRenderer delegate) {
        super(owner, columns, delegate);
    }

    protected BiggestObjectsPage getBiggestObjectsPage() {
        return (BiggestObjectsPage) super.getOwner();
    }

    @Override
    protected void addValues(BaseTreeModel object, ArrayList<Object> values) {
        // The superclass values come first, so the instance count is always the last value in the
        // row.
        super.addValues(object, values);
        Object value = valueFor(object);
        values.add(value);
    }

    /**
     * Class models yield their instance count; any other object yields the shared empty cell
     * value, so the column stays blank for single objects.
     */
    private Object valueFor(BaseTreeModel object) {
        if (object instanceof ClassModel) {
            ClassModel classModel = (ClassModel) object;
            return classModel.getInstanceCount();
        }
        return CellValues.EMPTY;
    }

    @Override
    protected Icon iconForNode(Object node) {
        // Class loader grouping takes precedence and gives every BaseTreeNode the class loader
        // icon. Under class grouping, a class model that is a class gets CLASS_ICON and anything
        // else gets the grouping icon. Other node types, and all nodes when no grouping is set,
        // fall back to the superclass.
        GroupingOptions options = getBiggestObjectsPage().getHeapContext().getGroupingOptions();
        if (node instanceof BaseTreeNode) {
            BaseTreeNode btn = (BaseTreeNode) node;
            if (options.isGroupByClassLoader())
                return CLASS_LOADER_ICON;
            else if (options.isGroupByClass()) {
                BaseTreeModel object = btn.getObject();
                if (object instanceof ClassModel && ((ClassModel) object).isClass())
                    return CLASS_ICON;
                else
                    return CLASS_GROUPING_ICON;
            }
        }
        return super.iconForNode(node);
    }

    @Override
    protected AbstractTreeView getOwner() {
        return getBiggestObjectsPage();
    }
}
