/*
 * Base for every locking history column, fixing the row type to MonitorEntry and passing the
 * header name up.
 */
package com.zendeno.frontend.j.history.locking.columns;

import com.zendeno.core.calltree.MonitorEntry;
import com.zendeno.frontend.table.ColumnDefinition;

public abstract class AbstractColumn extends ColumnDefinition<MonitorEntry> {

	protected AbstractColumn(String name) {
		super(name);
	}

}
