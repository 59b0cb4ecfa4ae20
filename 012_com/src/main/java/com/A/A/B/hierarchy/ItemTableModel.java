/*
 * Read-only single-column model backed directly by the controller's item list, so row count and
 * values reflect the list at each call. The controller must fire change events after it changes
 * the list. A row's child value is the row item itself, and the grid passes it to the editor
 * factory.
 */
package com.A.A.B.hierarchy;

import com.jidesoft.grid.HierarchicalTableModel;

import javax.swing.table.AbstractTableModel;

class ItemTableModel<E> extends AbstractTableModel implements HierarchicalTableModel
{
    private AbstractTableController<E> controller;

    public ItemTableModel(AbstractTableController<E> controller)
    {
        this.controller = controller;
    }

    public int getRowCount()
    {
        return controller.getItemList().size();
    }

    public int getColumnCount()
    {
        return 1;
    }

    public Object getValueAt(int i, int j)
    {
        return controller.getItemList().get(i);
    }

    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    public boolean hasChild(int row)
    {
        // Delegates to the controller's hasChildren, which returns true by default.
        return controller.hasChildren(controller.getItemList().get(row));
    }

    public boolean isExpandable(int row)
    {
        return true;
    }

    public boolean isHierarchical(int i)
    {
        return false;
    }

    public Object getChildValueAt(int i)
    {
        return controller.getItemList().get(i);
    }

    public void updateNextRow(int i)
    {
        // The bound check means the last row, or an index past it, fires nothing.
        int next = i + 1;
        if (next < getRowCount())
        {
            fireTableRowsUpdated(next, next);
        }
    }
}
