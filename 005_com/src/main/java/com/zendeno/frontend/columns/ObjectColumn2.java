package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;

/**
 * Column databinding using typed field accessors to extract the raw value, then uses {@link Object#toString()} for
 * formatting.
 */
public class ObjectColumn2 extends TypedColumn<Object> {
	
	/**
	 * Values are read as Object, so any field type is accepted.
	 */
	public ObjectColumn2(String name, IAccessorKey<?> key, EventsView context) {
		super(name, key, context);
	}

	@Override
	public Class<Object> columnType() {
		return Object.class;
	}

	@Override
	public String format(Object value) {
		// No null check is needed here because formatItem skips null values.
		return value.toString();
	}

	@Override
	protected SearchCellRenderer createRenderer() {
		return new CellRenderer();
	}
}
