/*
 * Shows one control object as a two-column property table. The columns of ControlObjectRowModel
 * are transposed into rows, with each property's name in column 0 and its value in column 1. Each
 * value cell uses the renderer of the column definition at the same index as its row, so the row
 * model and the transposed view must keep the same order.
 */
package com.zendeno.frontend.controlobject.table;

import com.jidesoft.grid.TransposeTableModel;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.rows.DetailTable;
import com.zendeno.frontend.ui.table.rows.DetailTableOwner;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ControlObjectTable extends DetailTable<ControlObject> {

  private static final int NAME_COLUMN = 0;

  public static final int VALUE_COLUMN = 1;

  private ControlObjectRowModel rowModel;

  public ControlObjectTable(ControlObject controlObject, ControlObjectHeapWalker parent) {
    super(controlObject, parent);
    // Runs after the super constructor, once the table has a column model to read.
    configureNameColumn();
  }

  protected ControlObjectHeapWalker getWalker() {
    return (ControlObjectHeapWalker) super.getParentView();
  }

  @Override
  protected TableModel createModel() {
    ControlObjectHeapWalker walker = getWalker();
    rowModel = new ControlObjectRowModel(walker, walker.getContext().getProbe(), getRowObject());
    return new PropertyTransposedModel(rowModel);
  }

  private void configureNameColumn() {
    TableColumn column = getColumnModel().getColumn(NAME_COLUMN);
    // Fixes the name column at 200 pixels; the maximum width stops it from growing past that.
    column.setPreferredWidth(200);
    column.setWidth(200);
    column.setMaxWidth(200);
  }

  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    if (column == VALUE_COLUMN) {
      // In the transposed view, row i holds column i of rowModel, so that definition's renderer
      // draws the value.
      ColumnDefinition<ControlObject> columnDefinition = (ColumnDefinition<ControlObject>) rowModel.getColumns().get(row);
      return columnDefinition.getRenderer();
    }
    else {
      return super.getCellRenderer(row, column);
    }
  }

  @Override
  protected DetailTableOwner getParentView() {
    return getWalker();
  }

  private static class PropertyTransposedModel extends TransposeTableModel {

    private PropertyTransposedModel(TableModel model) {
      super(model);
      setTransposedColumnName(ProbeMessages.getString("property.column"));
      // Turns the transpose on at once, so the table never shows the row model in its original
      // layout.
      setTransposed(true);
    }
  }

}
