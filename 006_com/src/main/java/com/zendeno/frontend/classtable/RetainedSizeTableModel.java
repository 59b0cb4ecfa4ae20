/*
 * Extends a sized-columns class table with a fourth column holding retained size, which can be
 * shown or hidden while the table is live. The column is built through createColumn and kept in
 * retainedColumn. Afterwards updateRetainedColumn adds it to or removes it from a JTable's column
 * model, and columnAdded records whether it is currently there. Cells in that column hold the
 * whole row so RetainedSizeRenderer can format it, and sorting goes through
 * RetainedSizeComparator. setRetainedSizeVisible only records the wish, and updateRetainedColumn
 * must run to apply it.
 */
package com.zendeno.frontend.classtable;

import com.zendeno.core.model.HeapItemSummary;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.heapwalker2.ClassTableView;
import com.zendeno.frontend.heapwalker2.SizedColumnsView;
import com.zendeno.frontend.tree2.NodeLabels;

import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RetainedSizeTableModel
  extends SizedColumnsView
{
  private static final int COLUMN_COUNT2 = 4;
  /**
   * The overrides below test the literal 3 rather than this constant, so moving the column means
   * changing each of them.
   */
  public static final int RETAINED_COLUMN = 3;
  private static final int RETAINED_WIDTH = 140;
  private TableColumn retainedColumn;
  private RetainedSizeRenderer sizeRenderer;
  private boolean hierarchical;
  private boolean retainedVisible;
  /**
   * Tracks whether retainedColumn is in the view's column model, so it is never added or removed
   * twice.
   */
  private boolean columnAdded;
  private ClassTableView owner;
  
  public RetainedSizeTableModel(ClassTableView owner, boolean hierarchical)
  {
    super(owner);
    this.owner = owner;
    this.hierarchical = hierarchical;
    this.sizeRenderer = new RetainedSizeRenderer(this);
  }
  
  public void setRetainedSizeVisible(boolean visible)
  {
    // Takes effect only at the next updateRetainedColumn call.
    this.retainedVisible = visible;
  }
  
  @Override
  public boolean isCustomSortable()
  {
    // Custom sorting is on only when the table was built as hierarchical.
    return this.hierarchical;
  }
  
  @Override
  protected boolean isHidden(Object item)
  {
    return false;
  }
  
  @Override
  protected String getRowName(Object row)
  {
    return NodeLabels.formatLabel((HeapItemSummary)row, ((FrontendFrame)owner.getSession()).getSessionView().getIndex());
  }
  
  @Override
  protected long getCountValue(Object row)
  {
    return ((HeapItemSummary)row).getInstanceCount();
  }
  
  @Override
  protected long getSizeValue(Object row)
  {
    return ((HeapItemSummary)row).getShallowSize();
  }
  
  @Override
  protected String getNameHeader()
  {
    return "Name";
  }
  
  @Override
  public void setupTable(JTable view)
  {
    super.setupTable(view);
    // the base setup adds all columns, including the retained size column
    this.columnAdded = true;
    // Then removes the column again unless retained sizes were set visible.
    updateRetainedColumn(view);
  }
  
  public void updateRetainedColumn(JTable view)
  {
    TableColumnModel columnModel = view.getColumnModel();
    // Visible and absent adds the column, and hidden and present removes it; any other case does
    // nothing, so repeated calls are harmless. A re-added column goes to the end of the column
    // model.
    if (this.retainedVisible)
    {
      if (!this.columnAdded)
      {
        columnModel.addColumn(this.retainedColumn);
        this.columnAdded = true;
      }
    }
    else if (this.columnAdded)
    {
      columnModel.removeColumn(this.retainedColumn);
      this.columnAdded = false;
    }
  }
  
  @Override
  protected TableColumn createColumn(int columnIndex)
  {
    TableColumn result = super.createColumn(columnIndex);
    // Keeps the column built for index 3 so the same object can later be removed and re-added.
    if (columnIndex == 3) {
      this.retainedColumn = result;
    }
    return result;
  }
  
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (columnIndex == 3) {
      // Hands back the row itself; the renderer and comparator cast it to HeapItemSummary.
      return getRow(rowIndex);
    }
    return super.getValueAt(rowIndex, columnIndex);
  }
  
  @Override
  public int getColumnCount()
  {
    // Indexes 0 to 2 are served by the base class, and 3 is retained size.
    return 4;
  }
  
  @Override
  public String getColumnName(int columnIndex)
  {
    if (columnIndex == 3) {
      return "Retained Size";
    }
    return super.getColumnName(columnIndex);
  }
  
  @Override
  public TableCellRenderer getColumnRenderer(int columnIndex)
  {
    if (columnIndex == 3) {
      return this.sizeRenderer;
    }
    return super.getColumnRenderer(columnIndex);
  }
  
  @Override
  protected int getColumnWidth(int columnIndex)
  {
    if (columnIndex == 3) {
      return 140;
    }
    return super.getColumnWidth(columnIndex);
  }
  
  @Override
  protected Comparator createComparator()
  {
    return new RetainedSizeComparator(this);
  }
}
