/*
 * Flat table model for one monitor usage tab, whose rows are MonitorUsageRow values passed through
 * unfiltered. The columns are a group column titled with the grouping key, then count, waiting
 * time, percent and blocked time. Setting rows first refreshes every time column, so new rows are
 * shown with current time values.
 */
package com.zendeno.frontend.monitor.usage;

import com.zendeno.core.model.MonitorUsageRow;
import com.zendeno.frontend.framework.view.table.ColumnBase;
import com.zendeno.frontend.framework.view.table.TableModelBase;
import com.zendeno.frontend.framework.view.table.TableOwner;
import com.zendeno.frontend.views.monitor.usage.column.BlockedTimeColumn;
import com.zendeno.frontend.views.monitor.usage.column.CountColumn;
import com.zendeno.frontend.views.monitor.usage.column.GroupColumn;
import com.zendeno.frontend.views.monitor.usage.column.PercentColumn;
import com.zendeno.frontend.views.monitor.usage.column.TimeColumn;
import com.zendeno.frontend.views.monitor.usage.column.WaitingTimeColumn;

import java.util.ArrayList;
import java.util.List;

public class MonitorUsageModel extends TableModelBase {
  private String groupingKey;
  
  public MonitorUsageModel(MonitorUsageTab config, String title) {
    super(config);
    
    // Must be assigned before initColumns, because addColumns reads it for the primary group
    // column.
    groupingKey = title;
    initColumns();
  }

  public MonitorUsageTab getTab() {
    // The owner handed to the constructor is a MonitorUsageTab, so the cast holds for models built
    // by that constructor.
    return (MonitorUsageTab)super.getOwner();
  }

  @Override
  protected boolean isHierarchical() {
    return false;
  }
  
  protected MonitorUsageRow toRow(Object v) {
    return (MonitorUsageRow)v;
  }

  @Override
  protected void addColumns(List list) {
    list.add(new GroupColumn(groupingKey).setPrimary(true));
    list.add(new CountColumn());
    list.add(new WaitingTimeColumn(getTab()));
    list.add(new PercentColumn());
    list.add(new BlockedTimeColumn(getTab()));
  }
  
  @Override
  protected ArrayList filterRows(ArrayList rowValues) {
    return rowValues;
  }

  @Override
  public void setRows(ArrayList list) {
    // Time columns are refreshed before the superclass stores and shows the rows.
    refreshEvents();
    
    super.setRows(list);
  }
  
  public void refreshEvents() {
    for (ColumnBase column : getColumns()) {
      // Only TimeColumn instances have refresh; all other columns are skipped.
      if (column instanceof TimeColumn) {
        ((TimeColumn)column).refresh();
      }
    }
  }

  @Override
  public TableOwner getOwner() {
    return getTab();
  }

  @Override
  protected Object convertRow(Object v) {
    return toRow(v);
  }
}
