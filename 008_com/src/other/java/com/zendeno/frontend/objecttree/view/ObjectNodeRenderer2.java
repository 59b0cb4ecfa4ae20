/*
 * Renders object tree rows: for each AbstractObjectNode it collects the heap item and its retained
 * size as the cell values, and it picks the class icon for CONCRETE_CLASS items and the object
 * icon for all others. Other nodes get no values and a null icon.
 */
package com.zendeno.frontend.objecttree.view;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.common.view.treeview.NodeRendererBase;
import com.zendeno.frontend.GuiHelper;
import com.sylanex.widgets.render.RenderData;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class ObjectNodeRenderer2 extends NodeRendererBase
{
    /**
     * Both icons are loaded once when the class loads and are shared by every renderer.
     */
    private static final Icon OBJECT_ICON = GuiHelper.loadIcon("object_16.png");
    private static final Icon CONCRETE_CLASS_ICON = CallTreeIcons.CALL_CLASS;

    public ObjectNodeRenderer2(RenderData originModel, TreeCellRenderer renderer)
    {
        super(originModel, renderer);
    }

    @Override
    protected void collectValues(Object value, JTree tree, ArrayList<Object> values)
    {
        if (value instanceof AbstractObjectNode)
        {
            AbstractObjectNode node = (AbstractObjectNode) value;
            addNodeValues(node.getHeapItem(), values);
        }
    }

    /**
     * The heap item goes first and its retained size second; subclasses can override this to add
     * more values.
     */
    protected void addNodeValues(HeapItemDump node, ArrayList<Object> values)
    {
        values.add(node);
        values.add(node.getRetainedSize());
    }

    @Override
    protected Icon getNodeIcon(Object node)
    {
        if (node instanceof AbstractObjectNode)
        {
            HeapItemDump heapItem = ((AbstractObjectNode)node).getHeapItem();
            return heapItem.getType() == TypeTag.CONCRETE_CLASS ? CONCRETE_CLASS_ICON : OBJECT_ICON;
        }
        else
        {
            return null;
        }
    }
}
