/*
 * Filters event rows on a boolean field of one accessor column, reusing the generic boolean
 * filter's matchesValue together with its negation flag. applyContext binds a typed field accessor
 * for the column's key against the cache's fields. It must be called before matches, which reads
 * the row's field and passes it on as a Boolean.
 */
package com.zendeno.frontend.table.filter2;

import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.AccessorColumn;

import org.openjdk.jmc.common.item.IItem;

public class BooleanFilter extends com.zendeno.frontend.ui.display.grid.filtering.filter.BooleanFilter<IItem> implements EventFilter {

	private TypedFieldAccessor<?> accessor;

	public BooleanFilter(AccessorColumn column, boolean negated) {
		super(column, negated);
	}
	
	public AccessorColumn column() {
		return (AccessorColumn)super.getColumn();
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		this.accessor = TypedFieldAccessor.forAccessorKey(column().getAccessorKey(), refs.getFields());
	}

	@Override
	public boolean matches(Object[] row) {
		// A non-Boolean field value makes the cast throw ClassCastException; a null field is
		// passed on as null.
		return matchesValue((Boolean)accessor.get(row));
	}

	@Override
	public ColumnBase getColumn() {
		return column();
	}
}
