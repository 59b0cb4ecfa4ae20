/*
 * Table model for the GC flags view, built on FilterTableModel with name, value and origin columns
 * after the base columns. Rows are found again by flag name, so a selection survives a row
 * rebuild.
 */
package com.zendeno.frontend.gc.flags;

import com.zendeno.agent.vm.flags.FlagInfo;
import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.result.view.table.filter.FilterTableModel;
import com.zendeno.frontend.toplevel.probe.Messages;
import com.zendeno.frontend.flags.columns.FlagNameColumn;
import com.zendeno.frontend.flags.columns.FlagOriginColumn;
import com.zendeno.frontend.flags.columns.FlagValueColumn;

import java.util.List;
import java.util.Map;

public class GcFlagsTableModel extends FilterTableModel<Map.Entry<String, FlagInfo>> {

  public GcFlagsTableModel(GcFlagsView owner) {
    super(owner);
  }

  @Override
  protected void buildColumns(List<Column<Map.Entry<String, FlagInfo>>> columns) {
    super.buildColumns(columns);
    // Only the name column is made sortable; value and origin use their defaults.
    columns.add(new FlagNameColumn().setSortable(true));
    columns.add(new FlagValueColumn());
    columns.add(new FlagOriginColumn());
  }

  @Override
  public int indexOfRow(Map.Entry<String, FlagInfo> row) {
    String key = row.getKey();
    int rowCount = getRowCount();
    for (int i = 0; i < rowCount; i++) {
      if (getRow(i).getKey().equals(key)) {
        return i;
      }
    }
    return -1;
  }

  @Override
  public String getTitle() {
    return Messages.getString("gc.flag.label");
  }
}
