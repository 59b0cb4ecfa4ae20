/*
 * Table column that hands each event's start time to an OpenSinceRenderer, which draws the cell;
 * the column itself supplies only the raw timestamp, a custom column type and a fixed tooltip key.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.welneria.framework.gui.search.QuickSearchCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.ui.table.OpenSinceRenderer;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.EventTable;

/**
 * 
 * Column to display how long an event has been open
 */
public class OpenSinceColumn extends AbstractProbeColumn {

	/**
	 * Constructor
	 */
	public OpenSinceColumn(EventTable<?, ?> events) {
		super(ProbeMessages.getString("open.since.column"), events);
	}

	@Override
	public Long getValue(ProbeEvent event) {
		// Returns the raw start time, not an elapsed duration; turning it into an open-since
		// display is left to the renderer.
		return event.getStartTime();
	}

	@Override
	public ColumnType getType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected QuickSearchCellRenderer createRenderer() {
		return new OpenSinceRenderer();
	}

	@Override
	public String getTooltip(TreeTableRow row) {
		return "openSince";
	}

	
}
