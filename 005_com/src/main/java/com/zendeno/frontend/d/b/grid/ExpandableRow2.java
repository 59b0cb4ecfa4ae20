/*
 * Tree-table row that wraps one value of type T and reads its cells through a SortableTableModel2;
 * a subclass may supply a cell directly through getCellOverride, and otherwise the model formats
 * the value using the row's position among its parent's children.
 */
package com.zendeno.frontend.d.b.grid;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.RootExpandableRow;

import com.zendeno.frontend.d.display.DetailDialog;

public abstract class ExpandableRow2<T> extends DefaultExpandableRow implements Cloneable
{
  private SortableTableModel2<T> model;
  private T rowValue;

  public ExpandableRow2(T rowValue, SortableTableModel2<T> model)
  {
    this.rowValue = rowValue;
    this.model = model;
  }

  public boolean isSameRow(ExpandableRow2 row)
  {
    return equals(row);
  }

  public T getRowValue()
  {
    return rowValue;
  }

  public SortableTableModel2 getModel()
  {
    return model;
  }

  @Override
  public final Object getValueAt(int columnIndex)
  {
    // A non-null override wins; null falls through to the model, which also applies quick-search
    // styling by row index.
    Object customValue = getCellOverride(model.getColumn2(columnIndex));
    if (customValue == null)
    {
      int rowIndex = getParent().getChildIndex(this);
      customValue = model.getCellValue(rowIndex, columnIndex, getRowValue());
    }
    return customValue;
  }

  protected Object getCellOverride(ColumnBase column)
  {
    return null;
  }

  protected SortableTableModel2 findTableModel()
  {
    ExpandableRow2 cursor = this;
    // Walks up until it reaches the row directly under the root; every ancestor below the root
    // must be an ExpandableRow2 or the cast fails.
    while (!(cursor.getParent() instanceof RootExpandableRow))
    {
      cursor = (ExpandableRow2)cursor.getParent();
    }
    return cursor.getModel();
  }

  public DetailDialog.DetailContent getRowDetails()
  {
    return model.getRowDetails(getRowValue());
  }

  public String getTooltip()
  {
    return null;
  }

  public ExpandableRow2 copyWithoutChildren()
  {
    try
    {
      // Children are cleared on the copy so it can stand alone; the checked exception is rethrown
      // unchecked.
      ExpandableRow2 clone = (ExpandableRow2)clone();
      clone.setChildren(null);
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException(e);
    }
  }

  public void refreshChildren()
  {
    if (hasChildren())
    {
      boolean refreshColumns = true;
      for (Object child : getChildren())
      {
        if (child instanceof ExpandableRow2)
        {
          ExpandableRow2 expandableChild = (ExpandableRow2)child;
          if (refreshColumns)
          {
            expandableChild.model.rebuildColumns();
            refreshColumns = false;
            expandableChild.refreshChildren();
          }
        }
      }
    }
  }
}
