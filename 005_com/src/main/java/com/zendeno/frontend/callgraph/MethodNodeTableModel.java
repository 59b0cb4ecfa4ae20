/*
 * Lists the method nodes of a call graph in a table with name, self time, total time and
 * thread-aware count columns. Each time rows are requested, getRowsSource sums the self values and
 * finds the largest one, and hands both to the self time column's bar renderer so the bars are
 * scaled to the current rows. setRows refreshes the count column's headers after every row change.
 * The aggregation level is only stored here through mergeColumn and read back through
 * getCutoffTotalRowLabel, while the owning MethodNodeTable serves as the view.
 */
package com.zendeno.frontend.callgraph;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.table.bar.BarCellRenderer;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.callgraph.columns.NodeNameColumn;
import com.zendeno.frontend.callgraph.columns.SelfTimeColumn;
import com.zendeno.frontend.callgraph.columns.ThreadAwareCountColumn;
import com.zendeno.frontend.callgraph.columns.TotalTimeColumn;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.NestedTableHost;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.integrations.data.MethodNode;

import java.util.List;

public class MethodNodeTableModel extends SortableTableModel2<MethodNode<MethodDescriptor2>> {

  /**
   * Aggregation level passed in through mergeColumn; it stays null until that is called.
   */
  private AggregationLevel graphSettings;

  public MethodNodeTableModel(MethodNodeTable owner) {
     super(owner);
  }

  /**
   * Returns the view given to the constructor, cast to MethodNodeTable; getView and the count
   * column's thread status provider both come from here.
   */
  public MethodNodeTable getTotalRowLabel() {
    return (MethodNodeTable)super.getView();
  }

  @Override
  public List<? extends MethodNode<MethodDescriptor2>> getRowsSource() {

    // Starts at 1 rather than 0 so the scale is never zero: with self values 0 and 0, or no rows
    // at all, maxValue stays 1.
    long maxValue = 1;
    long total = 0;

    List<? extends MethodNode<MethodDescriptor2>> result = getAllRows();

    for (MethodNode node : result) {
      long value = node.getSelfValue();

      maxValue = Math.max(maxValue, value);
      total += value;
    }

    // Scale the self time bars to the largest single value and the sum of all values
    BarCellRenderer renderer = ((SelfTimeColumn)getColumnOfType(SelfTimeColumn.class)).getTimeModel();

    // Keeps the total at least 1; an empty list or all-zero self values give setTotal(1) instead
    // of 0.
    renderer.setTotal(Math.max(1, total));
    renderer.setScale(maxValue, 0);

    return result;
  }

  @Override
  protected void createColumns(List<ColumnBase<MethodNode<MethodDescriptor2>>> columns) {
    super.createColumns(columns);

    columns.add(new NodeNameColumn(this));
    columns.add(new SelfTimeColumn(this).setSortable(true));
    columns.add(new TotalTimeColumn(this));
    // Takes the thread status provider from the owning table, so getTotalRowLabel must already
    // return a MethodNodeTable when columns are created.
    columns.add(new ThreadAwareCountColumn(getTotalRowLabel().getThreadStatusProvider(), this));
  }

  public AggregationLevel getCutoffTotalRowLabel() {
    return graphSettings;
  }

  public void mergeColumn(AggregationLevel settings) {
    graphSettings = settings;
  }

  @Override
  public void setRows(List<? extends MethodNode<MethodDescriptor2>> rows) {
    // The base rows are replaced first so that the count column headers are rebuilt against the
    // new rows.
    super.setRows(rows);

    ((ThreadAwareCountColumn)getColumnOfType(ThreadAwareCountColumn.class)).updateHeaders();
  }

  @Override
  public String getTableName() {
    return CpuMessages.getString("nodes.label");
  }

  @Override
  @SuppressWarnings("rawtypes")
  public NestedTableHost getView() {
    return getTotalRowLabel();
  }
}
