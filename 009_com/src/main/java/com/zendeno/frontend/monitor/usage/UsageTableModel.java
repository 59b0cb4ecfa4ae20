/*
 * Table model for monitor usage rows: a sortable name column headed by the grouping's name, then
 * block count and duration and wait count and duration. It is initialised only after the heading
 * text is stored, and every new row set resets the column states first.
 */
package com.zendeno.frontend.monitor.usage;

import com.welneria.framework.util.TextUtils;
import com.zendeno.core.heap.MonitorUsage;
import com.zendeno.frontend.monitorusage.column.BlockCountColumn;
import com.zendeno.frontend.monitorusage.column.BlockDurationColumn;
import com.zendeno.frontend.monitorusage.column.StringColumn;
import com.zendeno.frontend.monitorusage.column.WaitCountColumn;
import com.zendeno.frontend.monitorusage.column.WaitDurationColumn;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.table.ResultTableModel;
import com.zendeno.frontend.result.table.ResultView;

import java.util.List;

public class UsageTableModel extends ResultTableModel<MonitorUsage> {
  private String viewName;

  public UsageTableModel(UsageStatisticsView owner, String viewName) {
    super(owner);
    this.viewName = viewName;
    // isInitOnConstruct returns false, so initialisation runs here, after viewName is set, since
    // buildColumns reads viewName.
    initialize();
  }

  @Override
  protected boolean isInitOnConstruct() {
    return false;
  }

  @Override
  protected void buildColumns(List<Column<MonitorUsage>> columns) {
    columns.add(new StringColumn(viewName).setSortable(true));
    columns.add(new BlockCountColumn());
    // Both duration columns receive the owning UsageStatisticsView, which getRowCountLabel
    // returns.
    columns.add(new BlockDurationColumn(getRowCountLabel()));
    columns.add(new WaitCountColumn());
    columns.add(new WaitDurationColumn(getRowCountLabel()));
  }

  @Override
  public void setRows(List<? extends MonitorUsage> rows) {
    // Column states are reset before the base class takes the new rows.
    resetColumnStates();
    super.setRows(rows);
  }

  @Override
  public String getTitle() {
    // The name is lower-cased before capitalize, so an upper-case display name is not kept as it
    // is.
    return TextUtils.capitalize(viewName.toLowerCase());
  }

  public UsageStatisticsView getRowCountLabel() {
    return (UsageStatisticsView) super.getOwner();
  }

  @Override
  public ResultView getOwner() {
    return getRowCountLabel();
  }
}
