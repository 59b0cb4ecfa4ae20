/*
 * Quick-search tree table for a TreeHost whose model is a TreeDataModel: setting such a model
 * installs the wrapped table model's columns, searchable columns come from that model's renderer
 * bindings, and rows the model excludes give no text to search.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.grid.table.IndentedTreePanel;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeExpandablePanel;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableCellRenderer;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class TreeDataTable extends QuickSearchTreeTable
{
  private TreeHost<?, ?, ?> treeHost;

  public TreeDataTable(TreeHost<?, ?, ?> treeHost)
  {
    this.treeHost = treeHost;
  }

  @Override
  public void setModel(TableModel newModel)
  {
    super.setModel(newModel);
    if (newModel instanceof TreeDataModel)
    {
      ((TreeDataModel)newModel).getTableModel().installColumns(this);
    }
  }

  @Override
  protected SearchColumn[] getSearchColumns()
  {
    // Assumes the model is a TreeDataModel; any other model fails the cast.
    return ((TreeDataModel)getModel()).getTableModel().getCellRendererBindings();
  }

  protected TableCellRenderer createCellRenderer()
  {
    return new TreeTableCellRenderer()
    {
      protected TreeExpandablePanel createTreeExpandablePanel(TreeTable treeTable)
      {
        return new IndentedTreePanel(TreeDataTable.this);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        // The focus flag is forced to false so the tree cell never paints as focused.
        return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
      }
    };
  }

  @Override
  protected String getCellText(Row row, SearchColumn column)
  {
    return ((TreeDataModel)getModel()).isExcludedFromSearch(row) ? null : super.getCellText(row, column);
  }

  @Override
  protected boolean isDelegateEnabled()
  {
    return true;
  }

  @Override
  protected void handleMouseEvent(MouseEvent e)
  {
    // Each double-click re-reads the host's toggle setting before the superclass handles the
    // event, so a change takes effect at the next double-click.
    if (e.getClickCount() == 2)
    {
      setDoubleClickEnabled(treeHost.isDoubleClickToggleEnabled());
    }
    super.handleMouseEvent(e);
  }
}
