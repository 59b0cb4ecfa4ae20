package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.result.table.Column;

/**
 * Base for all columns of the monitor table. Each row value is a ProfileEvent.
 */
public abstract class MonitorColumn extends Column<ProfileEvent> {
   protected MonitorColumn(String name) {
      super(name);
   }
}
