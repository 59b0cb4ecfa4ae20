/*
 * Abstract base that fixes the row type of these data columns to MonitorEntry and passes the
 * header to DataColumn.
 */
package com.zendeno.frontend.monitors.columns;

import com.zendeno.core.model.MonitorEntry;
import com.zendeno.frontend.table.DataColumn;

public abstract class MonitorColumn extends DataColumn<MonitorEntry> {

	protected MonitorColumn(String header) {
		super(header);
	}

}
