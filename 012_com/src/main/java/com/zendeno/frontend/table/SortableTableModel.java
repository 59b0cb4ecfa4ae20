/*
 * Table model that holds a sorted list of source rows and a filtered view derived from it, and
 * tracks one selected row index for quick search. setRows sorts the given list in place with the
 * comparator, stores it as the source, refilters it through the subclass's filter and then
 * restores the previous selection by equality. sortBy toggles or switches the sort column and then
 * notifies the owning panel, which keeps its sort menu in step. search and searchRange move
 * selectedRow and fire row updates so that the old and new matches repaint.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.platform.StringUtils;
import com.app.ui.cells.SearchMode;
import com.app.ui.cells.TextMatchable;
import com.zendeno.frontend.view.detail.table.sort.SortAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortableTableModel extends AbstractTableModel
{
    /**
     * Every row supplied, already sorted; rows is derived from it by filter and is what the table
     * shows.
     */
    protected ArrayList<? extends Object> sourceRows = new ArrayList();
    protected ArrayList<? extends Object> rows = new ArrayList();

    /**
     * Index into rows of the current search match, or -1 for none; it is separate from the
     * JTable's selection model.
     */
    protected int selectedRow = -1;

    private SortableTablePanel panel;
    private int sortColumn;
    private boolean sortDescending = false;
    /**
     * Created once in the constructor; changing the sort column does not replace it.
     */
    private Comparator<Object> comparator;

    public SortableTableModel(SortableTablePanel panel)
    {
        this.panel = panel;
        // defaultSortColumn and createComparator run from this constructor, before any subclass
        // field initializers, so overrides must not depend on subclass fields.
        sortColumn = defaultSortColumn();
        comparator = createComparator();
    }

    protected abstract ArrayList<? extends Object> filter(ArrayList<? extends Object> source);
    protected abstract Comparator<Object> createComparator();
    protected abstract int defaultSortColumn();
    protected abstract int getColumnWidth(int column);
    protected abstract int getColumnMinWidth(int column);
    protected abstract TableCellRenderer getCellRenderer(int column);

    public int getRowCount()
    {
        return rows.size();
    }

    public Object getValue(TableFilter filter, int column, SortableTableModel pivot)
    {
        return null;
    }

    protected SortableTablePanel getPanel()
    {
        return panel;
    }

    protected String getHeaderText()
    {
        // The header text is the search controller's current search text.
        return panel.getController().getSearchText();
    }

    protected boolean shouldFireChanged()
    {
        return true;
    }

    public SortAction[] createSortActions(JTable table)
    {
        int numColumns = getColumnCount();
        SortAction actions[] = new SortAction[numColumns];

        for (int i = 0; i < numColumns; i++)
        {
            String name = getColumnName(i);
            SortAction action = new SortAction(panel, "Sort by " + StringUtils.uncapitalize(name), i);
            actions[i] = action;
        }

        return actions;
    }

    /**
     * Passing null re-sorts and refilters the current source list. The list passed in is sorted in
     * place and then kept as the source.
     */
    public synchronized void setRows(ArrayList<? extends Object> items)
    {
        if (items == null)
            items = sourceRows;

        // The selected row object is captured before sorting, because afterwards the same index
        // may point to a different row.
        Object o;
        if (selectedRow > -1)
            o = getRow(selectedRow);
        else
            o = null;

        sortList(items);
        sourceRows = items;
        refreshRows();

        if (o == null)
            panel.refreshActions();
        else
        {
            // Example: rows [A, B, C] with B selected at 1, re-sorted to [C, B, A], gives
            // selectedRow 1 again through indexOf. If B was filtered out, selectedRow becomes -1
            // and only the actions are refreshed.
            selectedRow = indexOf(o);
            if (selectedRow > -1)
                panel.selectRow(selectedRow);
            else
                panel.refreshActions();
        }
    }

    public synchronized void refreshRows()
    {
        rows = filter(sourceRows);

        if (shouldFireChanged())
            fireTableDataChanged();
    }

    public synchronized void clearRows()
    {
        // The deletion is fired for the old range before the lists are replaced.
        int rowCount = rows.size();
        if (rowCount > 0)
            fireTableRowsDeleted(0, rowCount - 1);

        sourceRows = new ArrayList();
        rows = new ArrayList();
    }

    public synchronized void sortBy(int column)
    {
        // Choosing the current column flips the direction; a new column always starts not
        // descending.
        if (sortColumn == column)
            sortDescending = !sortDescending;
        else
        {
            sortColumn = column;
            sortDescending = false;
        }

        // Rows are re-sorted only when the graph model auto-sorts. A copy is passed so that the
        // in-place sort in setRows leaves the old source list untouched.
        if (panel.getGraphModel().isAutoSort())
            setRows(new ArrayList(sourceRows));
        
        panel.resetSortState();
    }

    public int getSortColumn()
    {
        return sortColumn;
    }

    public void setSortColumn(int column)
    {
        sortColumn = column;
    }

    public boolean isSortDescending()
    {
        return sortDescending;
    }

    public void setSortDescending(boolean state)
    {
        sortDescending = state;
    }

    /**
     * Linear scan of the filtered rows using each row's equals; returns -1 when the row is absent.
     */
    public int indexOf(Object row)
    {
        int rowCount = getRowCount();

        for (int i = 0; i < rowCount; i++)
        {
            if (getRow(i).equals(row))
                return i;
        }

        return -1;
    }

    private void sortList(ArrayList<? extends Object> data)
    {
        Collections.sort(data, comparator);
    }

    /**
     * Returns the match index, which searchRange stores in selectedRow; with no selection, every
     * mode scans forward from row 0. NORMAL scans from the selection to the end, then wraps to the
     * rows before it, and returns -1 if nothing matches. NEXT scans forward from the row after the
     * selection and PREVIOUS scans backward from the row before it; both return the unchanged
     * selection when nothing matches. Example: 5 rows with selection 2, NEXT checks rows 3 and 4,
     * PREVIOUS checks 1 then 0.
     */
    public int search(String find, SearchMode mode)
    {
        int rowCount = getRowCount();

        if (rowCount == 0)
            return -1;

        int start = 0;
        int end = rowCount;

        if (selectedRow > -1)
        {
            start = selectedRow;

            if (mode == SearchMode.QUICKSEARCH_NEXT && start < rowCount - 1)
                start++;
            else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && start > 0)
            {
                start--;
                end = 0;
            }
        }

        if (searchRange(find, start, end) ||
                mode == SearchMode.QUICKSEARCH_NORMAL && start > 0 && searchRange(find, 0, start))
            return selectedRow;
        else if (mode == SearchMode.QUICKSEARCH_NORMAL)
            return -1;
        else
            return selectedRow;
    }

    public boolean searchRange(String find, int start, int end)
    {
        int position = selectedRow;
        // The direction follows the bounds. When end is above start the scan goes up to end-1;
        // otherwise it goes down to end inclusive, so start equal to end checks just that one row.
        int delta = end > start ? 1 : -1;

        for (int i = start; delta > 0 ? i < end : i >= end; i += delta)
        {
            Object rowValue = getRow(i);

            if (matches(rowValue, find))
            {
                // Both the previous and the new match rows are updated so their highlight
                // repaints.
                selectedRow = i;
                if (position > -1)
                    fireTableRowsUpdated(position, position);

                fireTableRowsUpdated(selectedRow, selectedRow);
                return true;
            }
        }

        return false;
    }

    public int getSelectedRow()
    {
        return selectedRow;
    }

    /**
     * Only TextMatchable rows can match.
     */
    protected boolean matches(Object row, String find)
    {
        return row instanceof TextMatchable && ((TextMatchable)row).matchesText(find);
    }

    public void clearSelection()
    {
        if (selectedRow > -1)
        {
            int firstRow = selectedRow;
            selectedRow = -1;
            fireTableRowsUpdated(firstRow, firstRow);
        }
    }

    /**
     * Replaces the table's column model with a fresh one, which drops any earlier columns, widths
     * and order, then adds one column per model column.
     */
    public void configureColumns(JTable table)
    {
        table.setColumnModel(new DefaultTableColumnModel());

        int columnCount = getColumnCount();

        for (int i = 0; i < columnCount; i++)
            table.addColumn(createColumn(i));
    }

    protected TableColumn createColumn(int column)
    {
        TableColumn tc = new TableColumn(column);
        tc.setMinWidth(getColumnMinWidth(column));
        int width = getColumnWidth(column);
        tc.setWidth(width);
        tc.setPreferredWidth(width);
        TableCellRenderer renderer = getCellRenderer(column);
        // With no renderer, the table's default renderer for the column class applies.
        if (renderer != null)
            tc.setCellRenderer(renderer);

        return tc;
    }

    public Object getRow(int row)
    {
        return rows.get(row);
    }

    public ArrayList<? extends Object> getRows()
    {
        return rows;
    }
}
