/*
 * Base for table columns whose row values are MonitorGroup objects, passing each column's name
 * through.
 */
package com.zendeno.frontend.j.f.c.columns;

import com.zendeno.core.events.MonitorGroup;
import com.zendeno.frontend.display.base.table.ColumnBase;

public abstract class AbstractColumn extends ColumnBase<MonitorGroup> {

    protected AbstractColumn(String name) {
        super(name);
    }
}
