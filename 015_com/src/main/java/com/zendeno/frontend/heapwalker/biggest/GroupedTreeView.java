/*
 * Renders rows of the biggest-objects tree, appending an instance-count value and choosing node
 * icons from the session's grouping options. The instance count is added after all inherited row
 * values, so it always sits last. For icons, class-loader grouping takes precedence over class
 * grouping, and with neither option set the inherited icon is used. The static help describes the
 * two icons this renderer adds.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.tree.TreeTableModel;
import com.zendeno.core.heap.ClassGroupEntry;
import com.zendeno.core.heap.HeapEntry;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.ui.components.legend.Icons;
import com.zendeno.frontend.ui.components.legend.help.HelpBuilder;
import com.welneria.framework.gui.HelpText;
import com.zendeno.frontend.views.common.table.CellValues;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceNodeRenderer;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferenceTreeNode;
import com.zendeno.frontend.views.heapwalker.trees.references.base.ReferencesPanel;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.TreeCellRenderer;

public class GroupedTreeView extends ReferenceNodeRenderer {
    public static final Icon
            CLASS_GROUP_ICON = Icons.CLASS_GROUP,
            CLASS_LOADER_ICON = DialogUtil.loadIcon("class_loader_16.png");

    /**
     * Adds the node help plus one legend entry for each of the two static icons, which are the
     * same objects getNodeIcon returns.
     */
    public static void addHelp(HelpBuilder builder) {
        addNodeHelp(builder, "When you expand the node, you can follow <b>outgoing reference chains in the dominator tree</b>" +
                        " to retained objects originating from this object.");
        builder.add(HelpText.forIcon(CLASS_GROUP_ICON, "Class grouping",
                "This node occurs when grouping the dominator tree by class names<p>" +
                        "In that case, all references from classes with the same class name are" +
                " grouped on the same level.</p>"));
        builder.add(HelpText.forIcon(CLASS_LOADER_ICON, "Class loader",
                "This node occurs when class loader grouping is activated.<p>In that case," +
                " the top-level nodes show class loader instances that have loaded their immediate children.</p>"));
    }

    public GroupedTreeView(BiggestObjectsPanel aOwner, TreeTableModel treeModel, TreeCellRenderer aTreeCellRenderer) {
        super(aOwner, treeModel, aTreeCellRenderer);
    }

    /**
     * Calls the superclass getPanel, not the override below that delegates back here, so the two
     * methods do not recurse.
     */
    protected BiggestObjectsPanel getOwner() {
        return (BiggestObjectsPanel) super.getPanel();
    }

    @Override
    protected void addRowValues(HeapEntry target, ArrayList<Object> rowValues) {
        super.addRowValues(target, rowValues);
        rowValues.add(getInstanceCountValue(target));
    }

    /**
     * Only ClassGroupEntry rows carry an instance count; every other entry gets the
     * CellValues.EMPTY marker instead of a number.
     */
    private Object getInstanceCountValue(HeapEntry object) {
        if (object instanceof ClassGroupEntry) {
            return ((ClassGroupEntry) object).getInstanceCount();
        }
        return CellValues.EMPTY;
    }

    @Override
    protected Icon getNodeIcon(Object node) {
        GroupingOptions options = getOwner().getSession().getGroupingOptions();
        if (node instanceof ReferenceTreeNode) {
            ReferenceTreeNode treeNode = (ReferenceTreeNode) node;
            // With class-loader grouping on, every ReferenceTreeNode gets the class-loader icon
            // whatever its entry, even when class grouping is also on.
            if (options.isGroupByClassLoader()) {
                return CLASS_LOADER_ICON;
            } else if (options.isGroupByClass()) {
                HeapEntry obj = treeNode.getEntry();
                // Under class grouping, a group entry standing for a class itself gets the class
                // icon; every other node, including non-group entries, gets the class-group icon.
                if (obj instanceof ClassGroupEntry &&
                        ((ClassGroupEntry) obj).isClass()) {
                    return CLASS_ICON;
                }
                return CLASS_GROUP_ICON;
            }
        }
        return super.getNodeIcon(node);
    }

    @Override
    protected ReferencesPanel getPanel() {
        return getOwner();
    }
}
