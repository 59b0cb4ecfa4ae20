/*
 * Tree table model whose column count, names, classes, tooltips and cell spans come from one
 * wrapped SortableTableModel2, while the tree rows live in this model. Expansion through
 * setRowExpanded asks the wrapped model first, then walks the row tree to adjust the models held
 * by child rows.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.render.ColumnTooltipProvider;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;

/**
 * Baumtabellenmodell, das Spalten und Zellspannen an ein Tabellenmodell delegiert.
 */
public class TreeDataModel<M extends SortableTableModel2> extends TreeTableModel<Row> implements ColumnTooltipProvider, SpanModel {

  private M model;

  public TreeDataModel(M model) {
    this.model = model;
  }

  /**
   * The root must be a RootExpandableRow for the cast; all of its children are removed.
   */
  public void clearRows() {
    ((RootExpandableRow) getRoot()).removeAllChildren();
  }

  @Override
  public String getColumnTooltip(int column) {
    return getModel().getColumnTooltip(column);
  }

  public M getModel() {
    return model;
  }

  @Override
  public int getColumnCount() {
    return model.getColumnCount();
  }

  @Override
  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  @Override
  public Class getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return TreeTableModel.class;
    }

    return model.getColumnClass(columnIndex);
  }

  public boolean setRowExpanded(int i, boolean expanded) {
    // The row tree is walked only when the wrapped model's applySort returns true, and that result
    // is passed back to the caller.
    if (model.applySort(i, expanded)) {
      propagateExpansion((ExpandableRow) getRoot(), i);

      return true;
    }

    return false;
  }

  private void propagateExpansion(ExpandableRow root, int i) {
    int contained = root.getChildrenCount();
    boolean firstDone = false;
    for (int j = 0; j < contained; j++) {
      Object o = root.getChildAt(j);
      if (o instanceof ExpandableRow2) {
        ExpandableRow2 row = (ExpandableRow2) o;
        SortableTableModel2 m = row.getModel();
        // fremdes Modell der Kindknoten nur einmal anpassen
        if (m != model && !firstDone) {
          m.applySort(i, false);
          firstDone = true;
        }
        propagateExpansion(row, i);
      }
    }
  }

  public boolean isRowSelectable(Row row) {
    return false;
  }

  public CellSpan getCellSpanAt(int row, int column) {
    return model.getCellSpanAt(row, column);
  }

  public boolean isCellSpanOn() {
    return model.isCellSpanOn();
  }

}
