/*
 * Table column that shows, for each event, the thread name formatted from the probe context's
 * thread info and the event's thread id, rendered as a styled string.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.EventTable;
import com.zendeno.frontend.views.threads.ThreadNameFormatter;

/**
 * 
 * Column to display the thread
 */
public class ThreadColumn extends AbstractProbeColumn {

	/**
	 * Constructor
	 */
	public ThreadColumn(EventTable<?, ?> events) {
		super(ProbeMessages.getString("thread.column"), events);
	}
	
	@Override
	public String getValue(ProbeEvent event) {
		// Resolves the name through the probe context each time a value is requested; the event
		// supplies only its thread id.
		return ThreadNameFormatter.format(getProbeContext().getThreadInfo(), event.getThreadId(), true);
	}
	
	@Override
	public ColumnType getType() {
		return ColumnType.STYLED_STRING;
	}

	@Override
	public int getDefaultWidth() {
		return 200;
	}
	
	@Override
	protected int getRowCount() {
		return 3;
	}
	
	@Override
	public String getTooltip(TreeTableRow row) {
		return "thread";
	}
}
