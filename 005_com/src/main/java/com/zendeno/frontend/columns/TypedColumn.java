/*
 * Base for accessor-backed columns with a fixed Java value type: subclasses supply that type and a
 * format method. formatItem reads a row's value as that type and formats it, and getValue hands
 * this formatted text to the table. Text filtering goes through a TextFilter bound to this column.
 * The column type is STYLED_STRING or STRING depending on isStyled.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.table.filter2.TextFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public abstract class TypedColumn<T> extends AccessorColumn {
	
	public abstract Class<T> columnType();
	
	public abstract String format(T value);

	@SuppressWarnings("unchecked")
	public final String formatItem(IItem row) {
		// The cast is unchecked at runtime; it relies on getValueAs returning a value of the
		// requested columnType(). A null value skips format and yields an empty string.
		T value = (T)getValueAs(row, columnType());
		if (value != null) return format(value);
		return "";
	}

	@Override
	public final ColumnType getType() {
		return isStyled() ? ColumnType.STYLED_STRING : ColumnType.STRING;
	}
	
	/**
	 * Whether the formatted values are styled strings.
	 */
	protected boolean isStyled() {
		return false;
	}
	
	public TypedColumn(String name, IAccessorKey<?> key, EventsView context) {
		super(name, key, context);
	}
	
	@Override
	public AbstractPatternFilter<IItem> createEditor(String editId, FilterOptions options) {
		return new TextFilter<>(this, editId, options);
	}
	
	@Override
	public Object getValue(Object o) {
		return formatItem((IItem)o);
	}
}
