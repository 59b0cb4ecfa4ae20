/*
 * Abstract base for the monitor statistics table columns; it only passes the column name to
 * Column.
 */
package com.zendeno.frontend.monitor.stats.column;

import com.zendeno.frontend.history.table.Column;

public abstract class BaseColumn extends Column {

    protected BaseColumn(String name) {
        super(name);
    }

}
