/*
 * Extends object row rendering with the two reference columns. For a HeapItemDump, shallow size
 * and allocation time are appended after the inherited values. TreeNodeBase rows show the cutoff
 * icon and add themselves as cell content. The shallow-size column is turned into bar data through
 * that column's own BarCellRenderer.
 */
package com.zendeno.frontend.heapwalker.references3;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

import com.welneria.framework.gui.treetable.AbstractTreeTable;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.i.a.table.BarCellRenderer;
import com.zendeno.frontend.i.a.table.BarData;
import com.zendeno.frontend.tree.objects.CutoffCellRenderer;
import com.zendeno.frontend.tree.objects.ObjectTreeCellRenderer;

public class ReferenceTreeCellRenderer extends ObjectTreeCellRenderer
{
    public ReferenceTreeCellRenderer(AbstractTreeTable tree, TreeCellRenderer treeRenderer)
    {
        super(tree, treeRenderer);
    }

    @Override
    protected void collectChildren(Object value, JTree tree, ArrayList children)
    {
        super.collectChildren(value, tree, children);
        if (value instanceof TreeNodeBase)
        {
            children.add(value);
        }
    }

    @Override
    protected void addNodeValues(HeapItemDump item, ArrayList children)
    {
        super.addNodeValues(item, children);
        // The shallow size is boxed as a Long because getCellValue unboxes the item with a Long
        // cast for the shallow-size column.
        children.add(Long.valueOf(item.getShallowSize()));
        children.add(Integer.valueOf(item.getAllocationTime()));
    }

    @Override
    protected Icon getIcon2(Object value)
    {
        // TreeNodeBase rows get the cutoff icon; all other values keep the inherited icon.
        return value instanceof TreeNodeBase ? CutoffCellRenderer.CUTOFF_ICON : super.getIcon2(value);
    }

    @Override
    protected Object getCellValue(JTree tree, Object value, int column, Object item)
    {
        if (column == ReferenceTreePanel.SHALLOW_SIZE_COLUMN)
        {
            // The BarData object comes from the renderer installed on the column by
            // addShallowSizeColumn. It is filled for this row and returned, so no new object is
            // made per cell.
            BarCellRenderer cellRenderer = (BarCellRenderer)getColumnAt(ReferenceTreePanel.SHALLOW_SIZE_COLUMN).getCellRenderer();
            BarData bd = cellRenderer.getBarData();
            applyLongValue(bd, tree, value, ((Long)item).longValue());
            return bd;
        }
        else
        {
            return super.getCellValue(tree, value, column, item);
        }
    }
}
