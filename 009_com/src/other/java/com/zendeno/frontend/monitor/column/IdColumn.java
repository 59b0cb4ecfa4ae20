/*
 * Monitor table column showing the event id as an integer, with a default width of 70.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;

public class IdColumn extends MonitorColumn {
   public IdColumn() {
      super(MonitorMessages.getMessage("monitor.id.column"));
   }

   @Override
   public Integer getValue(ProfileEvent monitorInfo) {
      // The int id is boxed, so the value is never null.
      return monitorInfo.getId();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.INTEGER_NUMBER;
   }

   @Override
   protected int getDefaultWidth() {
      return 70;
   }
}
