/*
 * Monitor table column that shows an event's address as a hexadecimal number.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.monitors.MonitorMessages;

public class AddressColumn extends MonitorColumn {
   public AddressColumn() {
      super(MonitorMessages.getMessage("monitor.address.column"));
   }

   @Override
   public Long getValue(ProfileEvent monitorInfo) {
      long value = monitorInfo.getAddress();
      // An address of 0 is returned as null, so the cell holds no value instead of a zero.
      return value != 0L ? value : null;
   }

   @Override
   public ColumnType getType() {
      return ColumnType.HEX_NUMBER;
   }

   @Override
   protected int getDefaultWidth() {
      return 70;
   }

   @Override
   protected int getRowFactor() {
      return 2;
   }
}
