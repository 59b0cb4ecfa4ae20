/*
 * Adapts an ItemListPanel's item list to a single-column hierarchical table. The base panel's list
 * operations (lead index, selection, insert, remove and hit testing) are mapped onto rows of a
 * HierarchicalGrid and onto change events of an ItemTableModel that reads the same list.
 * Subclasses supply the renderer used to draw each row and the editor shown under an expanded row.
 * The grid and model exist only after createComponents runs, and addListeners then registers this
 * controller for the grid's selection changes.
 */
package com.A.A.B.hierarchy;

import com.app.ui.ItemListPanel;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;

public abstract class AbstractTableController<E> extends ItemListPanel<E> implements ListSelectionListener
{
    private HierarchicalGrid<E> table;
    private ItemTableModel<E> tableModel;

    public AbstractTableController(Component parent)
    {
        super(parent);
    }

    protected abstract TableCellRenderer createCellRenderer();

    protected abstract CellPanel<E> createEditor(Class itemClass);

    public HierarchicalGrid<E> getTable()
    {
        return table;
    }

    /**
     * indexOf matches by equals, so an item that is not in the list gives -1 and leaves the
     * selection unchanged. Otherwise that single row is selected, and its column 0 cell rectangle
     * is scrolled into view.
     */
    public void selectItem(E item)
    {
        int index = getItemList().indexOf(item);
        if (index > -1)
        {
            table.getSelectionModel().setSelectionInterval(index, index);
            table.scrollRectToVisible(table.getCellRect(index, 0, true));
        }
    }

    protected void onItemsChanged()
    {
        tableModel.fireTableDataChanged();
    }

    protected JComponent getListComponent()
    {
        return table;
    }

    protected int getLeadIndex()
    {
        return table.getSelectedRow();
    }

    /**
     * Goes through setItemSelected, so the lead row becomes the only selected row.
     */
    protected void setLeadIndex(int leadIndex)
    {
        setItemSelected(leadIndex, true);
    }

    protected int[] getSelectedIndices()
    {
        return table.getSelectedRows();
    }

    /**
     * Sets a one-row interval, which replaces any earlier selection and matches the grid's
     * single-selection mode.
     */
    protected void setItemSelected(int index, boolean selected)
    {
        table.getSelectionModel().setSelectionInterval(index, index);
    }

    protected void onItemRemoved(int index)
    {
        // Fires a one-row event so the table adjusts only that row rather than reloading the whole
        // model.
        tableModel.fireTableRowsDeleted(index, index);
    }

    protected void onItemInserted(E item, int index)
    {
        tableModel.fireTableRowsInserted(index, index);
    }

    protected int indexAt(Point point)
    {
        return table.rowAtPoint(point);
    }

    /**
     * ItemTableModel.hasChild asks this for every row, so by default every item counts as having
     * an expandable child.
     */
    protected boolean hasChildren(E item)
    {
        return true;
    }

    protected List<E> getItemList()
    {
        return super.getItemList();
    }

    protected void styleScrollPane(JScrollPane pane)
    {
        super.styleScrollPane(pane);
        pane.getViewport().setBackground(UIManager.getColor("Table.background"));
    }

    protected void createComponents()
    {
        // The model is built first because the grid constructor installs it with setModel. Both
        // exist before the superclass runs its own component setup.
        tableModel = new ItemTableModel<E>(this);
        table = new HierarchicalGrid<E>(this, tableModel);

        super.createComponents();
    }

    protected void addListeners()
    {
        super.addListeners();
        table.getSelectionModel().addListSelectionListener(this);
    }
}
