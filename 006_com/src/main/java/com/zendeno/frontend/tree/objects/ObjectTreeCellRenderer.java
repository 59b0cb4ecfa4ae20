/*
 * Supplies per-node values and icons for the object tree table. For each ObjectNode it collects
 * the wrapped HeapItemDump and its retained offset, and it picks a class or object icon by the
 * item's kind. Values that are not ObjectNodes add nothing and get no icon.
 */
package com.zendeno.frontend.tree.objects;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.AbstractWarningTreeTable;
import com.zendeno.frontend.tree.TreeIcons;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class ObjectTreeCellRenderer extends AbstractWarningTreeTable
{
    private static final Icon OBJECT_ICON = FrontendUtil.loadImage("object_16.png");
    private static final Icon CLASS_ICON = TreeIcons.callClassIcon;
    
    public ObjectTreeCellRenderer(AbstractTreeTable treeTable, TreeCellRenderer renderer)
    {
        super(treeTable, renderer);
    }

    @Override
    protected void collectChildren(Object value, JTree tree, ArrayList children)
    {
        if(value instanceof ObjectNode)
        {
            ObjectNode nr = (ObjectNode) value;
            HeapItemDump item = nr.getObject();
            addNodeValues(item, children);
        }
    }

    protected void addNodeValues(HeapItemDump item, ArrayList children)
    {
        // Order matters: the item first, then the retained offset boxed as a Long; subclasses can
        // override this to add more values.
        children.add(item);
        children.add(Long.valueOf(item.getRetainedOffset()));
    }

    @Override
    protected Icon getIcon2(Object value)
    {
        if(value instanceof ObjectNode)
        {
            ObjectNode node = (ObjectNode) value;
            // Concrete classes get the class icon and every other kind gets the object icon.
            if(node.getObject().getKind() == HeapItemType.CONCRETE_CLASS)
            {
                return CLASS_ICON;
            }
            else
            {
                return OBJECT_ICON;
            }
        }
        return null;
    }
    
}
