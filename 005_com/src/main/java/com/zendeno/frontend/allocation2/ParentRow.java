/*
 * Table row for a class or package group in the allocation views. It exposes two models from its
 * base class, both cast to ClassAllocationModel: the stats view, also used as the sortable model,
 * and the base model, used for cell values. Difference columns get their text from the cell
 * model's resolved row for this node, and the bar renderer's maximum comes from the parent view's
 * measure for that row.
 */
package com.zendeno.frontend.allocation2;

import com.zendeno.core.model.ClassData;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.ui.tree.icon.IconTreeNode;
import com.zendeno.frontend.difference.DifferenceColumn;

public class ParentRow extends IconTreeNode {
  public ParentRow(ClassData rowObject, ClassStatsView tableModel) {
    super(rowObject, tableModel);
  }

  @Override
  public Object getCellOverride(ColumnBase column) {
    if (column instanceof DifferenceColumn) {
      ClassAllocationModel model = getCellModel();
      return ((DifferenceColumn) column).formatDifference(model.resolveRow(this), getClassKey());
    }
    return super.getCellOverride(column);
  }

  @Override
  protected void configureBarRenderer(BarCellRenderer renderer, ClassStatsView parentView) {
    // The base model, not the passed view, configures the renderer first; the passed view then
    // replaces only the maximum, which is zero when the row has no measure.
    super.configureBarRenderer(renderer, (ClassStatsView) super.getBaseModel());
    BarCellRenderer.BarStats stats = renderer.getStats();
    ClassAllocationModel model = (ClassAllocationModel) parentView;
    stats.setMaximum(model.measureOrZero(model.resolveRow(this)));
  }

  public ClassAllocationModel getAllocationModel() {
    return (ClassAllocationModel) super.getStatsView();
  }

  protected ClassAllocationModel getCellModel() {
    return (ClassAllocationModel) super.getBaseModel();
  }

  @Override
  public ClassStatsView getStatsView() {
    return getAllocationModel();
  }

  @Override
  protected SortableTableModel2 getBaseModel() {
    return getCellModel();
  }

  @Override
  public SortableTableModel2 getSortableModel() {
    return getAllocationModel();
  }
}
