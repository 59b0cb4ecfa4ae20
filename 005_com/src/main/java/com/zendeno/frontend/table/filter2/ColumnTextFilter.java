/*
 * Text filter for an id column that reads each value with the accessor key given to its
 * constructor rather than the column's own key. It formats that value with the column's format
 * method and tests the resulting text. applyContext binds the accessor to the cache's fields and
 * has to run before matches. A row whose value is null never matches.
 */
package com.zendeno.frontend.table.filter2;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.StringFilter;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.IdColumn;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public class ColumnTextFilter<T> extends StringFilter<IItem> implements EventFilter {

	private TypedFieldAccessor<?> accessor;
	private IAccessorKey<?> accessorKey;

	public ColumnTextFilter(IdColumn<T> column, String filterText, FilterOptions options, IAccessorKey<?> accessorKey) {
		super(column, filterText, options);
		this.accessorKey = accessorKey;
	}
	
	@SuppressWarnings("unchecked")
	public IdColumn<T> column() {
		return (IdColumn<T>)super.getColumn();
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		accessor = TypedFieldAccessor.forAccessorKey(accessorKey, refs.getFields());
	}

	@Override
	public boolean matches(Object[] row) {
		IdColumn<T> column = column();
		// Class.cast checks the raw value against the column type, throwing ClassCastException on
		// a mismatch and passing null through. For example, with an IdColumn2 over a ThreadColumn,
		// a thread whose id is 42 is matched as the text "42".
		T value = column.columnType().cast(accessor.get(row));
		if (value != null) {
			String text = column.format(value);
			return matchesText(text);
		}
		return false;
	}

	@Override
	public ColumnBase getColumn() {
		return column();
	}
}
