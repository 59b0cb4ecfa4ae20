package com.zendeno.frontend.monitor.column;

import com.zendeno.core.heap.MonitorInfo;
import com.zendeno.frontend.result.table.Column;

/**
 * Base for all columns of the monitor table. Each row value is a MonitorInfo.
 */
public abstract class MonitorColumn extends Column<MonitorInfo> {
   protected MonitorColumn(String name) {
      super(name);
   }
}
