/*
 * A table model that keeps the full row list (sourceRows) in comparator order and a filtered view
 * of it (displayRows), which is what the table shows. setRows sorts the incoming rows, stores them
 * and calls refresh. refresh rebuilds displayRows through filterRows and postProcess, then
 * notifies listeners and the owner. After that, setRows finds the selected row again by equality
 * and reports it to the owner. Selection and quick search are tracked here in selectedRow, not in
 * a JTable selection model. setRows, refresh, clear and toggleSort synchronize on the lock that
 * getLock exposes.
 */
package com.zendeno.frontend.table;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.sylanex.widgets.table.ExtendedTable;
import com.sylanex.widgets.table.SearchMode;
import com.sylanex.widgets.table.Searchable;
import com.zendeno.frontend.table.actions.SortAction;
import com.sylanex.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortableTableModel extends AbstractTableModel implements SpanModel
{
    protected static final int MAX_ROWS = 1000;

    /**
     * Rows in sorted order as last passed to setRows; refresh derives displayRows from this list.
     */
    protected ArrayList<?> sourceRows = new ArrayList();
    protected ArrayList<?> displayRows = new ArrayList();
    /**
     * Index into displayRows, or -1 when nothing is selected.
     */
    protected int selectedRow = -1;

    private TableOwner owner;
    private int sortColumn;
    private boolean sortDescending = false;
    private Comparator<Object> comparator;
    private final Object lock = new Object();
	/**
	 * True while setRows runs; it can also be set from outside through setUpdating.
	 */
	private boolean updating;

    public SortableTableModel(TableOwner owner)
    {
        this.owner = owner;
        // Both abstract hooks run during construction, before subclass field initializers, so
        // overrides must not depend on subclass state.
        sortColumn = defaultSortColumn();
        comparator = createComparator();
    }

    public Object getLock()
    {
        return lock;
    }

    public int getRowCount()
    {
        return displayRows.size();
    }

    public SortAction[] createSortActions()
    {
        int columnCount = getColumnCount();
        SortAction[] sortActions = new SortAction[columnCount];
        for (int i = 0 ; i < columnCount ; i++)
        {
            // One action per model column, labeled from the humanized column name and carrying
            // that column index.
            sortActions[i] = new SortAction(owner, "Sort by " + TextUtil.humanize(getColumnName(i)), i);
        }
        return sortActions;
    }

    public void setRows(ArrayList<?> rows)
    {
        synchronized (lock)
        {
            try
            {
            	updating = true;
            	// A null argument re-sorts and re-filters the current sourceRows.
            	if (rows == null)
            	{
            		rows = sourceRows;
            	}
            	// Captures the selected row object before the lists change so equals can find it
            	// again afterwards; for example, a row at index 4 that lands at index 1 after
            	// sorting makes selectedRow 1.
            	Object selectedRow = (this.selectedRow > -1 ? getRow(this.selectedRow) : null);
            	// Sorts the caller's list in place, and that same list then becomes sourceRows.
            	sortRows(rows);
            	this.sourceRows = rows;
            	refresh();
            	// The owner gets either onRowSelected with the new index, or onSelectionCleared
            	// when the row is no longer shown or nothing was selected.
            	if (selectedRow != null)
            	{
            		this.selectedRow = indexOfRow(selectedRow);
            		if (this.selectedRow > -1)
            		{
            			owner.onRowSelected(this.selectedRow);
            		}
            		else
            		{
	            		owner.onSelectionCleared();
            		}
            	}
            	else
            	{
					owner.onSelectionCleared();
            	}
            }
            finally
            {
            	// Reset in finally so an exception from sorting or from an owner callback does not
            	// leave the flag set.
            	updating = false;
            }
        }
    }

    public void setUpdating(boolean updating)
    {
    	this.updating = updating;
	}

	public boolean isUpdating()
	{
		return updating;
	}

	public void refresh()
    {
        synchronized (getLock())
        {
            // Filtering reads the already sorted sourceRows, so displayRows keeps that order
            // unless filterRows or postProcess change it.
            displayRows = filterRows(sourceRows);
            postProcess(displayRows);
            // Subclasses can suppress the table event, but the owner is notified either way.
            if (shouldFireChanges())
            {
                fireTableDataChanged();
            }
            owner.onModelChanged();
        }
    }

    protected void postProcess(ArrayList<?> rows)
    {
        // override if necessary
    }

    public void clear()
    {
        synchronized (lock)
        {
            // The deletion event covers the rows the table currently shows and is fired before
            // both lists are replaced.
            int size = displayRows.size();
            if (size > 0)
            {
                fireTableRowsDeleted(0, size - 1);
            }
            sourceRows = new ArrayList();
            displayRows = new ArrayList();
            owner.onModelChanged();
        }
    }

    public void toggleSort(int column)
    {
        synchronized (lock)
        {
            // The same column flips the direction and a new column starts ascending; a negative
            // column leaves the sort state alone but still reaches the re-sort and notification
            // below.
            if (column > -1)
            {
                if (sortColumn == column)
                {
                    sortDescending = !sortDescending;
                }
                else
                {
                    sortColumn = column;
                    sortDescending = false;
                }
            }
            if (owner.getOptions().isSortOnChange())
            {
                // Re-sorts a copy of sourceRows only when the options ask for sorting on change;
                // otherwise the rows keep their order until the next setRows. The lock is
                // reentrant, so the nested setRows does not block.
                setRows(new ArrayList(sourceRows));
            }
            owner.onSortChanged();
        }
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

    public void setSortDescending(boolean sortDescending)
    {
        this.sortDescending = sortDescending;
    }

    public int indexOfRow(Object row)
    {
        int rowCount = getRowCount();
        for (int i = 0 ; i < rowCount ; i++)
        {
            // Linear scan of displayRows using equals, returning -1 when the row is not shown;
            // every shown row must be non-null.
            if (getRow(i).equals(row))
            {
                return i;
            }
        }
        return -1;
    }

    public int quickSearch(String searchText, SearchMode searchMode)
    {
        int rowCount = getRowCount();
        if (rowCount == 0)
        {
            return -1;
        }
        // Without a selection the search runs forward from row 0. With one, NEXT starts one row
        // below it, PREVIOUS searches backward from one row above it, and NORMAL starts on the
        // selected row itself.
        int startRow = 0;
        int endRow = rowCount;
        if (selectedRow > -1)
        {
            startRow = selectedRow;
            if (searchMode == SearchMode.QUICKSEARCH_NEXT && startRow < (rowCount - 1))
            {
                startRow++;
            }
            else if (searchMode == SearchMode.QUICKSEARCH_PREVIOUS && startRow > 0)
            {
                startRow--;
                // An endRow of 0 below startRow makes searchRange step backward down to and
                // including row 0; for example, selection 5 checks rows 4, 3, 2, 1 and 0.
                endRow = 0;
            }
        }
        if (searchRange(searchText, startRow, endRow))
        {
            return selectedRow;
        }
        // NORMAL wraps around: if nothing matched from startRow to the end, rows 0 up to startRow
        // are tried; with 10 rows and selection 6 that checks rows 6 to 9, then 0 to 5.
        if (searchMode == SearchMode.QUICKSEARCH_NORMAL && startRow > 0 &&
                searchRange(searchText, 0, startRow))
        {
            return selectedRow;
        }
        // On no match, NORMAL reports -1, while NEXT and PREVIOUS return the unchanged selection.
        return searchMode == SearchMode.QUICKSEARCH_NORMAL ? -1 : selectedRow;
    }

    public boolean searchRange(String searchText, int startRow, int endRow)
    {
        int oldSelection = selectedRow;
        // The bounds set the direction: a forward search excludes endRow and a backward search
        // includes it. Equal bounds give a step of -1, so only that single row is checked.
        int step = endRow > startRow ? 1 : -1;
        for (int i = startRow ; step > 0 ? i < endRow : i >= endRow ; i += step)
        {
            if (matchesRow(getRow(i), searchText))
            {
                selectedRow = i;
                if (oldSelection > -1)
                {
                    // Both the old and the new row are repainted so the previous highlight goes
                    // away.
                    fireTableRowsUpdated(oldSelection, oldSelection);
                }
                fireTableRowsUpdated(selectedRow, selectedRow);
                return true;
            }
        }
        // With no match the selection is unchanged, but its row is still repainted.
        if (selectedRow > -1)
        {
            fireTableRowsUpdated(selectedRow, selectedRow);
        }
        return false;
    }

    public int getSelectedRow()
    {
        return selectedRow;
    }

    protected boolean matchesRow(Object row, String searchText)
    {
        // Only rows that implement Searchable can match.
        return (row instanceof Searchable) ? ((Searchable) row).matches(searchText) : false;
    }

    public void clearSelection()
    {
        if (selectedRow > -1)
        {
            int currentRow = selectedRow;
            // Cleared before the event fires, so listeners already see -1.
            selectedRow = -1;
            fireTableRowsUpdated(currentRow, currentRow);
        }
    }

    public void setupColumns(JTable table)
    {
        // Replaces the whole column model, dropping any columns the table had, then adds one
        // column per model column in index order.
        table.setColumnModel(new DefaultTableColumnModel());
        int columnCount = getColumnCount();
        for (int i = 0 ; i < columnCount ; i++)
        {
            table.addColumn(createColumn(i));
        }
    }

    protected abstract ArrayList<?> filterRows(ArrayList<?> originalRows);
    protected abstract Comparator<Object> createComparator();
    protected abstract int defaultSortColumn();
    protected abstract int getColumnWidth(int column);
    protected abstract int getMinColumnWidth(int column);
    protected abstract int getMaxColumnWidth(int column);
    protected abstract TableCellRenderer createRenderer(int column);

    public TableOwner getOwner()
    {
        return owner;
    }

    protected String getTitle()
    {
        return owner.getTitleSource().getTitle();
    }

    protected boolean shouldFireChanges()
    {
        return true;
    }

    protected TableColumn createColumn(int column)
    {
        TableColumn tableColumn = new TableColumn(column);
        tableColumn.setMinWidth(getMinColumnWidth(column));
        int maxWidth = getMaxColumnWidth(column);
        // A max width of zero or less leaves the column's default maximum in place.
        if (maxWidth > 0)
        {
            tableColumn.setMaxWidth(maxWidth);
        }
        int width = getColumnWidth(column);
        tableColumn.setWidth(width);
        tableColumn.setPreferredWidth(width);
        TableCellRenderer renderer = createRenderer(column);
        // A null renderer keeps the table's default renderer for the column's class.
        if (renderer != null)
        {
            tableColumn.setCellRenderer(renderer);
        }
        return tableColumn;
    }

    public ExtendedTable.ColumnSpec[] getFilterTypes()
    {
        // No column specs by default.
        return new ExtendedTable.ColumnSpec[0];
    }

    public Object getRow(int index)
    {
        return displayRows.get(index);
    }

    public ArrayList<?> getRows()
    {
        return displayRows;
    }

    protected boolean matchesAny(String string, Matcher[] matchers)
    {
        // Null text never matches and null matchers are skipped; each matcher is reset onto the
        // string and must match all of it, not just part of it.
        if (string == null)
        {
            return false;
        }
        for (Matcher matcher : matchers)
        {
            if (matcher != null)
            {
                matcher.reset(string);
                if (matcher.matches())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void sortRows(ArrayList<?> rows)
    {
        // Sorts in place with the comparator from createComparator, which must accept every object
        // in the list.
        Collections.sort((ArrayList<Object>) rows, comparator);
    }

    public int getColumnSpan(int columnIndex)
    {
        return 1;
    }

    public String toText(Object value)
    {
        // value must not be null.
        return value.toString();
    }

    public Object getDisplayValue(int rowIndex, int columnIndex, Object ownValue)
    {
        // By default ownValue is ignored and the table cell at rowIndex and columnIndex is
        // returned.
        return getValueAt(rowIndex, columnIndex);
    }

    public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
    {
        return null;
    }

    public boolean isCellSpanOn()
    {
        return false;
    }
}
