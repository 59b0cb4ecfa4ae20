/*
 * Base for table columns whose rows are MonitorUsageItem values; it only passes the column name on
 * to Column.
 */
package com.zendeno.frontend.monitorusage.column;

import com.zendeno.core.heap.MonitorUsageItem;
import com.zendeno.frontend.result.table.Column;

/**
 * Common things about MONITOR USAGE columns.
 */

public abstract class MonitorColumn extends Column<MonitorUsageItem>
{
/*- Public methods ------------------------------------------------------------------------------*/
    protected MonitorColumn(String name)
    {
        super(name);
    }
}
