/*
 * Text filter for a typed column that matches against the text the column's renderer would
 * display. applyContext binds a typed field accessor for the column's key and must run before
 * matches. For each row the raw value is cast to the column type and formatted with the column's
 * format. When the column's renderer is a TextCellRenderer, that text also passes through its
 * formatValue.
 */
package com.zendeno.frontend.table.filter2;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.d.b.grid.TextCellRenderer;
import com.zendeno.frontend.filter.StringFilter;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.TypedColumn;

import java.util.Objects;

import javax.swing.table.TableCellRenderer;

import org.openjdk.jmc.common.item.IItem;

public class TextFilter<T> extends StringFilter<IItem> implements EventFilter {

	private TypedFieldAccessor<?> accessor;

	public TextFilter(TypedColumn<T> column, String filterText, FilterOptions options) {
		super(column, filterText, options);
	}
	
	@SuppressWarnings("unchecked")
	public TypedColumn<T> column() {
		return (TypedColumn<T>)super.getColumn();
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		accessor = TypedFieldAccessor.forAccessorKey(column().getAccessorKey(), refs.getFields());
	}

	@Override
	public boolean matches(Object[] row) {
		return matchesText(formatValue(row));
	}

	private String formatValue(Object[] row) {
		TypedColumn<T> column = column();
		// Class.cast throws ClassCastException if the field value is not of columnType. A null
		// value passes through and yields an empty string below.
		T value = column.columnType().cast(accessor.get(row));
		if (value != null) {
			String text = column.format(value);
			TableCellRenderer renderer = column.getCellRenderer();
			if (renderer instanceof TextCellRenderer) {
				return ((TextCellRenderer)renderer).formatValue(text);
			}
			// For other renderers the formatted text is used as is, with null turned into an empty
			// string.
			return Objects.toString(text, "");
		}
		return "";
	}

	@Override
	public ColumnBase getColumn() {
		return column();
	}
}
