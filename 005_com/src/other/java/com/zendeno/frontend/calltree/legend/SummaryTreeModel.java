/*
 * Tree model with an empty `DefaultMutableTreeNode` root that also carries three totals (time,
 * count, total) and the view it belongs to. `TableTreeView.setModel` divides these totals by
 * `getDivisor` to scale its bar renderer. The defaults are time mode, divisor 1 and not detailed.
 */
package com.zendeno.frontend.calltree.legend;

import com.zendeno.frontend.statistics.ui.StatisticsUnit;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class SummaryTreeModel
    extends DefaultTreeModel {
  private AbstractCallTreeView source;
  /**
   * All totals start at 0; a time of 0 is later clamped to 1 as the bar renderer's total.
   */
  private long timeValue = 0L;
  private long countValue = 0L;
  private long totalValue = 0L;

  public SummaryTreeModel(AbstractCallTreeView abstractCallTreeView) {
    super(new DefaultMutableTreeNode());
    this.source = abstractCallTreeView;
  }

  public AbstractCallTreeView getSource() {
    return this.source;
  }

  public long getTimeValue() {
    return this.timeValue;
  }

  public void setTimeValue(long l) {
    this.timeValue = l;
  }

  public long getCountValue() {
    return this.countValue;
  }

  public void setCountValue(long l) {
    this.countValue = l;
  }

  public long getTotalValue() {
    return this.totalValue;
  }

  public void setTotalValue(long l) {
    this.totalValue = l;
  }

  public void copyFrom(SummaryTreeModel summaryTreeModel) {
    // Copies only the three totals; the root, nodes and source view stay as they are.
    this.timeValue = summaryTreeModel.timeValue;
    this.countValue = summaryTreeModel.countValue;
    this.totalValue = summaryTreeModel.totalValue;
  }

  public StatisticsUnit getMode() {
    return StatisticsUnit.TIME;
  }

  public int getDivisor() {
    // `TableTreeView` divides all three totals by this value, so overrides must not return 0.
    return 1;
  }

  public boolean isDetailed() {
    return false;
  }
}
