/*
 * An accessor column of CUSTOM type whose values are the raw objects read from each row rather
 * than formatted text. They are drawn with a TimeRenderer at millisecond resolution, sorted
 * ascending by default, and the column has a default width of 200.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.d.display.DurationFormat;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.SortDirection;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.timeline.renderers.TimeRenderer;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class CustomColumn extends AccessorColumn {
	
	public CustomColumn(String name, IAccessorKey<?> key, EventsView context) {
		super(name, key, context);
	}
	
	public Object readValue(IItem value) {
		// The accessor is chosen per row, from the row itself, before the value is read.
		return getAccessor(value, getAccessorFor(value));
	}

	@Override
	public ColumnType getType() {
		return ColumnType.CUSTOM;
	}

	@Override
	protected SearchCellRenderer createRenderer() {
		return new TimeRenderer(getView(), true, false, true, true, DurationFormat.Resolution.MILLISECONDS);
	}

	@Override
	public SortDirection getSortOrder() {
		return SortDirection.ASCENDING;
	}
	
	@Override
	protected int getDefaultWidth() {
		return 200;
	}

	@Override
	public Object getValue(Object o) {
		// Unlike TypedColumn, the table receives the raw value here, not formatted text.
		return readValue((IItem)o);
	}
}
