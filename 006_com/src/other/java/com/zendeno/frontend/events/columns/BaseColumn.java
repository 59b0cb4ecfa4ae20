/*
 * Shared root of these columns; it passes the header name on to Column.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.frontend.history.table.Column;

public abstract class BaseColumn extends Column {
    protected BaseColumn(String name) {
        super(name);
    }
}
