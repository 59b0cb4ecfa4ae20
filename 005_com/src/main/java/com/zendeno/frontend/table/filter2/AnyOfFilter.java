/*
 * Row filter that passes when the text of any of its columns' values matches the filter text.
 * applyContext must run before matches. It builds one typed field accessor per column from that
 * column's accessor key and the cache's fields. matches then walks those accessors in column order
 * and stops at the first hit.
 */
package com.zendeno.frontend.table.filter2;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.AllTextColumnsFilter;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.AccessorColumn;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openjdk.jmc.common.item.IItem;

/**
 * Matches if the text of any column value matches; values are read with typed field accessors.
 */
public class AnyOfFilter extends AllTextColumnsFilter<IItem> implements EventFilter {

	private List<? extends TypedFieldAccessor<?>> accessors;

	public AnyOfFilter(List<ColumnBase<IItem>> columns, String filterText, FilterOptions options) {
		super(columns, filterText, options);
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		accessors = getColumns().stream().map(c -> {
			// Each column is cast to AccessorColumn, so a column of another kind makes
			// applyContext throw ClassCastException.
			return TypedFieldAccessor.forAccessorKey(((AccessorColumn)c).getAccessorKey(), refs.getFields());
		}).collect(Collectors.toList());
	}

	@Override
	public boolean matches(Object[] row) {
		for (TypedFieldAccessor<?> a : accessors) {
			// A null field value becomes null text here, not the string "null".
			if (matchesText(Objects.toString(a.get(row), null))) return true;
		}
		// With no accessors, as for an empty column list, no row matches.
		return false;
	}
}
