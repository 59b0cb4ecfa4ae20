/*
 * Table model that holds a full list of rows of type T and a visible list derived from it, with
 * column definitions built by subclasses in createColumns. Rows enter through setRows, which sorts
 * them in place with a comparator over the current sort column, stores them, derives the visible
 * rows, recomputes column totals and restores the quick-search match by equality. applySort
 * changes the sort column or direction, first letting a TreeHost view that owns this model sort
 * instead. Cell values, search styling, per-column sort actions, table columns and detail text all
 * come from one column list, which stays null until rebuildColumns runs.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.welneria.framework.gui.quicksearch.SearchCellRenderer2;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchController;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.welneria.framework.gui.render.ColumnTooltipProvider;
import com.welneria.framework.gui.render.HeaderRenderer;
import com.welneria.framework.gui.render.SortStateProvider;
import com.welneria.framework.listener.ListUtil;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.SortOptionsSource;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public abstract class SortableTableModel2<T> extends AbstractTableModel implements ColumnTooltipProvider, SortStateProvider, SpanModel, SortOptionsSource
{
  /**
   * Every row given to setRows, already sorted; by default also the source of the visible list.
   */
  private List<? extends T> allRows = new ArrayList<>();
  /**
   * Visible rows taken from getRowsSource; row indexes used by the table, quick search and totals
   * refer to this list.
   */
  private List<? extends T> rows = new ArrayList<>();
  /**
   * Index in the visible rows of the current quick-search match, or -1 for none.
   */
  private int quickSearchIndex = -1;
  private NestedTableHost view;
  private List<ZoomStepAction> sortActions;
  private int sortColumn = -1;
  private boolean sortDescending = false;
  private Comparator<T> sortComparator;
  /**
   * Guards replacement of the row lists and is exposed through getLock.
   */
  private final Object lock = new Object();
  private boolean updating;
  private List<ColumnBase<T>> columns;
  private QuickSearchTreeTable.SearchColumn[] cellRendererBindings;
  private Map<Integer, SearchCellRenderer2> rendererCache = new HashMap<>();
  private ColumnBase<T> tieBreakColumn;
  /**
   * Set while applySort delegates to a TreeHost, so a call back into applySort from there does the
   * plain sort instead of delegating again.
   */
  private boolean recursionGuard;

  /**
   * initialize runs here unless isAutoInit says otherwise; an overridden createColumns then runs
   * before subclass field initializers, so a subclass that needs its own fields there can return
   * false and call initialize itself.
   */
  public SortableTableModel2(NestedTableHost view)
  {
    this.view = view;
    if (isAutoInit())
    {
      initialize();
    }
  }


  protected boolean isAutoInit()
  {
    return true;
  }

  protected void initialize()
  {
    // Columns come first: createSortActions makes one action per column and the comparator reads
    // the columns when it compares.
    rebuildColumns();
    sortComparator = createComparator();
    sortActions = createSortActions();
  }

  protected List<? extends T> getAllRows()
  {
    return allRows;
  }

  @Override
  public String getColumnTooltip(int index)
  {
    return getColumn2(index).getTooltip();
  }

  public List<ColumnBase<T>> getColumns()
  {
    return columns;
  }

  public ColumnBase<T> getColumn2(int index)
  {
    if (index >= 0 && index < columns.size())
    {
      return columns.get(index);
    }
    else
    {
      throw new IllegalArgumentException("column " + index + ", max " + columns.size());
    }
  }

  /**
   * Returns the first column whose class is clazz or a subclass of it, or null if there is none.
   */
  public <U extends ColumnBase<T>> U getColumnOfType(Class<U> clazz)
  {
    for (ColumnBase<T> column : columns)
    {
      if (clazz.isAssignableFrom(column.getClass()))
      {
        return clazz.cast(column);
      }
    }
    return null;
  }

  public ColumnBase<?> findColumnOfType(Class<?> clazz)
  {
    for (ColumnBase<T> column : columns)
    {
      if (clazz.isAssignableFrom(column.getClass()))
      {
        return column;
      }
    }
    return null;
  }

  public void rebuildColumns()
  {
    List<ColumnBase<T>> columns = new ArrayList<>();
    createColumns(columns);

    // Assigned before the loop because isAscendingByDefault reads the new columns through
    // getColumn2.
    this.columns = columns;
    int columnIndex = 0;
    for (ColumnBase<T> columnDefinition : columns)
    {
      // Indexes follow list order; if several columns are default sort columns or tie breakers,
      // the last one wins. setSortColumn is ignored while sorting is disabled.
      columnDefinition.setIndex(columnIndex++);
      if (columnDefinition.isDefaultSortColumn())
      {
        setSortColumn(columnDefinition.getIndex());
        setSortDescending(isAscendingByDefault(columnDefinition.getIndex()));
      }
      if (columnDefinition.isTieBreaker())
      {
        tieBreakColumn = columnDefinition;
      }
    }
    // Cached renderer adapters are keyed by column index and would otherwise outlive the columns
    // they wrap.
    if (rendererCache != null)
    {
      rendererCache.clear();
    }
  }

  protected void createColumns(List<ColumnBase<T>> columns)
  {

  }

  /**
   * Reuses an existing column of exactly the same class, refreshing only its header and label, so
   * other state held by that object survives a rebuild; with no columns yet, or no match, the new
   * column is returned.
   */
  protected ColumnBase<T> mergeColumn(ColumnBase<T> column)
  {
    if (this.columns != null)
    {
      for (ColumnBase<T> existingColumn : this.columns)
      {
        if (existingColumn.getClass() == column.getClass())
        {
          existingColumn.setHeader(column.getHeader());
          existingColumn.setLabel(column.getLabel());
          return existingColumn;
        }
      }
    }
    return column;
  }

  public void reinstallColumns()
  {
    rebuildColumns();
    // Tree-based models install into the host's tree table instead of the plain table.
    if (isTreeBased())
    {
      TreeHost treeHost = (TreeHost)getView();
      installColumns(treeHost.getTreeTable());
    }
    else
    {
      installColumns(view.getTable());
    }
    view.refreshData();
  }

  public Object getTotalLineValue(int columnIndex)
  {
    // The key column shows the row-count label, a column with a total mode shows its total, and
    // any other column shows nothing.
    ColumnBase columnDefinition = getColumn2(columnIndex);
    if (columnDefinition.isKeyColumn())
    {
      return isCutoff() ? getCutoffTotalRowLabel() : getTotalRowLabel();
    }
    else if (columnDefinition.getTotalMode() != ColumnBase.TotalMode.NONE)
    {
      return columnDefinition.getTotal();
    }
    else
    {
      return null;
    }
  }

  private String getTotalRowLabel()
  {
    int size = getRowCount();
    // The wording depends on whether any column carries a total; the number is the visible row
    // count.
    if (hasTotalLine())
    {
      return FrontendMessages.getMessage("total.from.rows", size);
    }
    return FrontendMessages.getMessage("row.count.label", size);
  }

  private String getCutoffTotalRowLabel()
  {
    int size = getRowCount();
    if (hasTotalLine())
    {
      return FrontendMessages.getMessage("cutoff.total.from.rows", size);
    }
    return FrontendMessages.getMessage("cutoff.row.count.label", size);
  }

  public boolean isCutoff()
  {
    return false;
  }

  private boolean hasTotalLine()
  {
    for (ColumnBase column : columns)
    {
      if (column.getTotalMode() != ColumnBase.TotalMode.NONE)
      {
        return true;
      }
    }
    return false;
  }

  public int getKeyColumnIndex()
  {
    for (ColumnBase column : columns)
    {
      if (column.isKeyColumn())
      {
        return column.getIndex();
      }
    }
    // Falls back to column 0 when no column is a key column.
    return 0;
  }

  public Object getLock()
  {
    return lock;
  }

  @Override
  public int getRowCount()
  {
    return rows.size();
  }

  public List<ZoomStepAction> createSortActions()
  {
    int columnCount = getColumnCount();
    List<ZoomStepAction> sortActions = new ArrayList<>();
    for (int i = 0; i < columnCount; i++)
    {
      // Each action's level is its column index, which updateSortActionStates compares with the
      // sorted column.
      sortActions.add(new ZoomStepAction(asModel(), getSortActionName(i), i));
    }
    return sortActions;
  }

  protected SortableTableModel2<T> asModel()
  {
    return this;
  }

  public void refreshSortActionNames()
  {
    // Relies on the action list still matching the columns, since each index is looked up through
    // getColumn2.
    for (int i = 0; i < sortActions.size(); i++)
    {
      sortActions.get(i).putValue("Name", getSortActionName(i));
    }
  }

  private String getSortActionName(int columnIndex)
  {
    return FrontendMessages.getMessage("sort.by.0.action", ListUtil.toPlainText(getColumnLabel(columnIndex)));
  }

  protected String getColumnLabel(int columnIndex)
  {
    return getColumn2(columnIndex).getLabel();
  }

  public void setRows(List<? extends T> rows)
  {
    synchronized (lock)
    {
      try
      {
        updating = true;
        // Null re-sorts the current full list. The list passed in is sorted in place and kept, not
        // copied.
        if (rows == null)
        {
          rows = allRows;
        }
        // The matched row object is remembered before sorting and found again by equals
        // afterwards, since its index may change; if it is gone, the search controller is
        // refreshed instead.
        Object selectedRow = quickSearchIndex > -1 ? getRow(quickSearchIndex) : null;
        sortRows(rows);

        this.allRows = rows;

        refreshVisibleRows();

        if (selectedRow != null)
        {
          quickSearchIndex = indexOfRow((T)selectedRow);
          if (quickSearchIndex > -1)
          {
            selectRow(quickSearchIndex);
          }
          else
          {
            refreshQuickSearch();
          }
        }
        else
        {
          refreshQuickSearch();
        }
      }
      finally
      {
        // Cleared in finally so a failure during sorting or refreshing does not leave the flag
        // set.
        updating = false;
      }
    }
  }

  public void selectRow(int row)
  {
    JTable table = view.getTable();
    // Scrolls to and selects the row in the plain table; -1 instead tells the quick-search manager
    // there is no match.
    if (row > -1)
    {
      table.scrollRectToVisible(table.getCellRect(row, 0, true));
      table.getSelectionModel().setSelectionInterval(row, row);
    }
    else
    {
      view.getQuickSearchManager().indicateNoMatch();
    }
  }

  private void refreshQuickSearch()
  {
    SearchController quickSearchHandler = view.getQuickSearchManager();
    if (quickSearchHandler != null)
    {
      quickSearchHandler.refresh();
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

  public void refreshVisibleRows()
  {
    synchronized (getLock())
    {
      // getRowsSource returns the full list unless overridden, so subclasses can narrow the
      // visible rows; totals are computed over that visible list.
      this.rows = getRowsSource();
      calculateTotals(rows);
      if (isNotifyOnRefresh())
      {
        fireTableDataChanged();
      }
      view.repaintTotalLine();
    }
  }

  protected void calculateTotals(List<? extends T> rows)
  {
    // Only when the view has a total line: CALCULATE columns are reset, then every visible row is
    // accumulated into each of them; other total modes are left as they are.
    if (getView().hasTotalLineTable())
    {
      for (ColumnBase column : columns)
      {
        if (column.getTotalMode() == ColumnBase.TotalMode.CALCULATE)
        {
          column.resetTotal();
        }
      }

      for (T row : rows)
      {
        for (ColumnBase column : columns)
        {
          if (column.getTotalMode() == ColumnBase.TotalMode.CALCULATE)
          {
            column.accumulate(row);
          }
        }
      }
    }
  }

  public void clearRows()
  {
    synchronized (lock)
    {
      // Deletion is fired for the visible rows before both lists are replaced with empty ones.
      int size = rows.size();
      if (size > 0)
      {
        fireTableRowsDeleted(0, size - 1);
      }
      allRows = new ArrayList<>();
      rows = new ArrayList<>();
      view.repaintTotalLine();
    }
  }

  @Override
  public boolean applySort(int columnIndex, boolean update)
  {
    // When a TreeHost view owns this model it gets the first chance to sort, and a true result
    // ends here. The guard makes a call back into this method from the host skip straight to the
    // plain sort below.
    if (view instanceof TreeHost && !recursionGuard)
    {
      recursionGuard = true;
      try
      {
        TreeHost nestedView = (TreeHost)view;
        if (nestedView.getTableModel() == this)
        {
          if (nestedView.applySort(columnIndex, update))
          {
            return true;
          }
        }
      }
      finally
      {
        recursionGuard = false;
      }
    }

    JTable table = view.getTable();
    // Expanded nested rows are collapsed before the order changes.
    if (table instanceof NestedTable)
    {
      ((NestedTable)table).collapseAllRows();
    }
    synchronized (lock)
    {
      int oldSortColumn = sortColumn;
      boolean oldSortDescending = sortDescending;
      if (isSortEnabled())
      {
        if (columnIndex > -1)
        {
          // Example: sorted on column 2 with the flag false, applySort(2, true) flips the flag to
          // true; applySort(2, false) or a request for column 4 sets the column and takes the
          // direction from isAscendingByDefault. A negative index changes nothing.
          if (update && sortColumn == columnIndex)
          {
            sortDescending = !sortDescending;
          }
          else
          {
            sortColumn = columnIndex;
            sortDescending = isAscendingByDefault(columnIndex);
          }
        }
      }

      // Returns true only when column or direction actually changed; with an active data filter
      // the full list is passed to setRows as a copy so it is sorted again.
      if (sortColumn != oldSortColumn || sortDescending != oldSortDescending)
      {
        if (view.getDataFilter().isActive())
        {
          setRows(new ArrayList<>(allRows));
        }
        view.sortOrderChanged();
        table.getTableHeader().repaint();

        return true;
      }
      else
      {
        return false;
      }
    }
  }

  protected boolean isAscendingByDefault(int columnIndex)
  {
    // An explicit sort order on the column decides; without one, time and color renderers give
    // true and everything else false, as does any call before columns exist.
    if (columns == null)
    {
      return false;
    }
    ColumnBase column = getColumn2(columnIndex);
    SortDirection direction = column.getSortOrder();
    if (direction != null)
    {
      return direction == SortDirection.ASCENDING;
    }
    TableCellRenderer renderer = column.getRenderer();
    return renderer instanceof TimeRenderer || renderer instanceof TableUtils.ColorCellRenderer;
  }

  @Override
  public int getSortedColumn()
  {
    return sortColumn;
  }

  public void setSortColumn(int subject)
  {
    if (isSortEnabled())
    {
      sortColumn = subject;
    }
  }

  @Override
  public boolean isSortAscending()
  {
    // Reports the sortDescending field as stored; RowComparator keeps the column's own order when
    // this is true and reverses it when false.
    return sortDescending;
  }

  public void setSortDescending(boolean sortDescending)
  {
    this.sortDescending = sortDescending;
  }

  public int indexOfRow(T model)
  {
    // Linear scan of the visible rows by equals, returning -1 if the row is absent.
    int rowCount = getRowCount();
    for (int i = 0; i < rowCount; i++)
    {
      if (getRow(i).equals(model))
      {
        return i;
      }
    }
    return -1;
  }

  public int quickSearchRange(SearchContext matcher, SearchMode mode)
  {
    // Example with 10 rows and a match at 3: NEXT searches 4 to 9, PREVIOUS searches 2 down to 0,
    // NORMAL searches 3 to 9 and then wraps to 0 to 2. Only NORMAL returns -1 on failure; NEXT and
    // PREVIOUS select the unchanged match again, and with no match at all that is selectRow(-1),
    // which signals no match.
    int rowCount = getRowCount();
    if (rowCount == 0)
    {
      return -1;
    }

    int startIndex = 0;
    int endIndex = rowCount;

    if (quickSearchIndex > -1)
    {
      startIndex = quickSearchIndex;
      if (mode == SearchMode.QUICKSEARCH_NEXT && startIndex < rowCount - 1)
      {
        startIndex++;
      }
      else if (mode == SearchMode.QUICKSEARCH_PREVIOUS && startIndex > 0)
      {
        startIndex--;
        endIndex = 0;
      }
    }

    if (!quickSearch(matcher, startIndex, endIndex))
    {
      if (mode != SearchMode.QUICKSEARCH_NORMAL || startIndex <= 0 || !quickSearch(matcher, 0, startIndex))
      {
        if (mode == SearchMode.QUICKSEARCH_NORMAL)
        {
          return -1;
        }
      }
    }

    selectRow(quickSearchIndex);
    return quickSearchIndex;
  }

  public boolean quickSearch(SearchContext searchText, int startIndex, int endIndex)
  {
    int previousSelectedRow = quickSearchIndex;
    // Forward ranges exclude endIndex and backward ones include it, so 2 to 0 checks 2, 1 and 0,
    // and equal bounds check just that one row. A hit repaints the old and new match rows; a miss
    // repaints the current one.
    int direction = endIndex > startIndex ? 1 : -1;
    boolean forward = direction > 0;
    for (int row = startIndex; forward ? row < endIndex : row >= endIndex; row += direction)
    {
      if (matchesQuickSearch(getRow(row), searchText))
      {
        quickSearchIndex = row;
        if (previousSelectedRow > -1)
        {
          fireTableRowsUpdated(previousSelectedRow, previousSelectedRow);
        }
        fireTableRowsUpdated(quickSearchIndex, quickSearchIndex);

        return true;
      }
    }

    if (quickSearchIndex > -1)
    {
      fireTableRowsUpdated(quickSearchIndex, quickSearchIndex);
    }
    return false;
  }

  protected boolean matchesQuickSearch(T row, SearchContext searchText)
  {
    // A row matches if any searchable column matches it.
    for (ColumnBase<T> column : columns)
    {
      if (column.isSearchable())
      {
        if (column.matches(row, searchText))
        {
          return true;
        }
      }
    }
    return false;
  }

  public void clearQuickSearchSelection()
  {
    if (quickSearchIndex > -1)
    {
      int selectedRow = quickSearchIndex;
      quickSearchIndex = -1;
      fireTableRowsUpdated(selectedRow, selectedRow);
    }
  }

  public void installColumns(JTable table)
  {
    // A fresh column model drops the old columns before one TableColumn per model column is added;
    // the header renderer must be a HeaderRenderer or the cast fails.
    table.setColumnModel(new DefaultTableColumnModel());

    for (int i = 0, n = getColumnCount(); i < n; i++)
    {
      addColumn(table, createTableColumn(i));
    }

    ((HeaderRenderer)table.getTableHeader().getDefaultRenderer()).update();
  }

  protected void addColumn(JTable table, TableColumn column)
  {
    table.addColumn(column);
  }

  public List<? extends T> getRowsSource()
  {
    return allRows;
  }

  protected Comparator<T> createComparator()
  {
    return new RowComparator();
  }

  @Override
  public int getSortedColumnIndex()
  {
    return 0;
  }

  protected int getColumnWidth(int columnIndex)
  {
    return getColumn2(columnIndex).getWidth();
  }

  protected int getColumnMinWidth(int columnIndex)
  {
    return getColumn2(columnIndex).getMinWidth();
  }

  protected int getColumnMaxWidth(int columnIndex)
  {
    return getColumn2(columnIndex).getMaxWidth();
  }

  protected TableCellRenderer getColumnRenderer(int columnIndex)
  {
    TableCellRenderer cellRenderer = getColumn2(columnIndex).getRenderer();
    if (isTreeBased())
    {
      // Each column's renderer is wrapped in one cached RendererAdapter per column index, so
      // repeated calls return the same instance; the renderer must be a SearchCellRenderer for the
      // cast.
      return rendererCache.computeIfAbsent(columnIndex, key -> new RendererAdapter((SearchCellRenderer)cellRenderer));
    }
    else
    {
      return cellRenderer;
    }
  }

  @Override
  public String getColumnName(int columnIndex)
  {
    return ListUtil.toPlainText(getColumn2(columnIndex).getHeader());
  }

  @Override
  public int getColumnCount()
  {
    return columns.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    T row = getRow(rowIndex);
    return getCellValue(rowIndex, columnIndex, row);
  }

  public NestedTableHost getView()
  {
    return view;
  }

  protected SearchContext getQuickSearchMatcher()
  {
    return view.getQuickSearchManager().getSearchContext();
  }

  protected boolean isNotifyOnRefresh()
  {
    return true;
  }

  protected TableColumn createTableColumn(int columnIndex)
  {
    final TableColumn column = new TableColumn(columnIndex);

    column.setMinWidth(getColumnMinWidth(columnIndex));
    int maxWidth = getColumnMaxWidth(columnIndex);
    // A maximum of 0 or below leaves the TableColumn's own maximum in place.
    if (maxWidth > 0)
    {
      column.setMaxWidth(maxWidth);
    }

    int width = getColumnWidth(columnIndex);
    column.setWidth(width);
    column.setPreferredWidth(width);

    TableCellRenderer cellRenderer = getColumnRenderer(columnIndex);
    if (cellRenderer != null)
    {
      column.setCellRenderer(cellRenderer);
    }

    // The column's class is the identifier, which getTableColumn uses to find the column again.
    column.setIdentifier(columns.get(columnIndex).getClass());
    return column;
  }

  public TableColumn getTableColumn(ColumnBase<T> column)
  {
    if (isTreeBased())
    {
      return ((TreeHost)getView()).getTreeTable().getColumn(column.getClass());
    }
    else
    {
      return getView().getTable().getColumn(column.getClass());
    }
  }

  public QuickSearchTreeTable.SearchColumn[] getCellRendererBindings()
  {
    // Built on first use from searchable columns whose renderer is a SearchCellRenderer2, then
    // reused.
    if (cellRendererBindings == null)
    {
      List<QuickSearchTreeTable.SearchColumn> result = new ArrayList<>();
      for (ColumnBase<T> column : columns)
      {
        if (column.isSearchable())
        {
          TableCellRenderer renderer = getColumnRenderer(column.getIndex());
          if (renderer instanceof SearchCellRenderer2)
          {
            result.add(new QuickSearchTreeTable.SearchColumn((SearchCellRenderer2)renderer, column.getIndex()));
          }
        }
      }
      cellRendererBindings = result.toArray(new QuickSearchTreeTable.SearchColumn[0]);
    }
    return cellRendererBindings;
  }

  public T getRow(int rowIndex)
  {
    return rows.get(rowIndex);
  }

  public List<? extends T> getRows()
  {
    return rows;
  }

  private void sortRows(List<? extends T> rows)
  {
    // Sorts the given list in place, and only while sorting is enabled.
    if (isSortEnabled())
    {
      rows.sort(sortComparator);
    }
  }

  public int getColumnOrder(int columnIndex)
  {
    return columns.get(columnIndex).getOrder();
  }

  public DetailDialog.DetailContent getRowDetails(T row)
  {
    List<ColumnBase<T>> detailColumns = getDetailColumns();
    // With no detail column the row's toString is the whole content; null columns are skipped.
    if (detailColumns.isEmpty())
    {
      return new DetailDialog.DetailContent(row.toString());
    }
    else
    {
      List<DetailDialog.DetailSection> sections = new ArrayList<>();
      for (ColumnBase<T> detailColumn : detailColumns)
      {
        if (detailColumn != null)
        {
          sections.add(new DetailDialog.DetailSection(detailColumn.getHeader(), detailColumn.getDetailText(row, getView().getTable())));
        }
      }

      return new DetailDialog.DetailContent(sections);
    }
  }

  protected List<ColumnBase<T>> getDetailColumns()
  {
    List<ColumnBase<T>> columns = new ArrayList<>();
    ColumnBase biggestStringColumn = null;
    int biggestStringSize = 0;
    for (ColumnBase<T> column : this.columns)
    {
      if (column.isDetailColumn())
      {
        columns.add(column);
      }
    }

    // Example: with no detail columns and STRING columns of size 40, 80 and 80, the first 80
    // column is chosen, since only a strictly bigger size replaces it; sizes of 0 or below are
    // never chosen, leaving the list empty.
    if (columns.isEmpty())
    {
      // if none of the columns is a detail column, fall back to the biggest string column
      for (ColumnBase<T> column : this.columns)
      {
        if (column.getType() == ColumnType.STRING)
        {
          if (column.getSize() > biggestStringSize)
          {
            biggestStringSize = column.getSize();
            biggestStringColumn = column;
          }
        }
      }
      if (biggestStringColumn != null)
      {
        columns.add(biggestStringColumn);
      }
    }

    return columns;
  }

  protected boolean isTreeBased()
  {
    return false;
  }

  public Object getCellValue(int rowIndex, int columnIndex, T row)
  {
    ColumnBase<T> column = getColumn2(columnIndex);
    // The same column object serves every row, so its search style is set on each call right
    // before the value is read: the quick-search matcher for the matched row, null for all others.
    if (column.isSearchable())
    {
      if (rowIndex == quickSearchIndex)
      {
        column.applyStyle(getQuickSearchMatcher());
      }
      else
      {
        column.applyStyle((SearchContext)null);
      }
    }
    return column.getValue(row);
  }

  @Override
  public CellSpan getCellSpanAt(int rowIndex, int columnIndex)
  {
    return null;
  }

  @Override
  public boolean isCellSpanOn()
  {
    return false;
  }

  public void onTableShown()
  {
  }

  public void resetCustomColumns()
  {
    for (ColumnBase column : getColumns())
    {
      // Only columns that implement Refreshable are refreshed.
      if (column instanceof Refreshable)
      {
        ((Refreshable)column).refresh();
      }
    }
  }

  public boolean isSortEnabled()
  {
    return true;
  }

  @Override
  public List<ZoomStepAction> getSortOptions()
  {
    return sortActions;
  }

  public void updateSortActionStates()
  {
    int selectedColumn = getSortedColumn();
    for (ZoomStepAction stepAction : sortActions)
    {
      // The action for the sorted column shows the direction; every other action is reset.
      if (stepAction.getLevel() == selectedColumn)
      {
        stepAction.updateIcon(sortDescending);
      }
      else
      {
        stepAction.newToggleButton();
      }
    }
  }

  public void rebuildSortActions()
  {
    // Installs into the plain table, then makes new actions so their count and names follow the
    // current columns.
    installColumns(view.getTable());
    sortActions = createSortActions();
    view.sortOrderChanged();
  }

  /**
   * Comparator that sorts the rows according to a table column.
   */
  private class RowComparator implements Comparator<T>
  {
    @Override
    public int compare(T o1, T o2)
    {
      int subject = getSortedColumn();

      // With no sort column every pair compares equal. A tie on the sort column falls to the
      // tie-break column, whose result is returned without the direction applied: with a diff of 0
      // and a tie-break of -1 the result is -1 either way.
      if (subject < 0)
      {
        return 0;
      }
      int diff = getColumn2(subject).compare(o1, o2);
      if (diff == 0)
      {
        if (tieBreakColumn != null)
        {
          return tieBreakColumn.compare(o1, o2);
        }
      }
      // Example: a diff of 5 gives 5 when isSortAscending is true and -5 when it is false.
      return (isSortAscending() ? 1 : -1) * diff;
    }
  }
}
