/*
 * Range filter for a quantity column. Each row's quantity is read through a typed field accessor
 * and turned into a long by the column's toLongValue. The inherited LongFilter range test then
 * checks that long. applyContext binds the accessor to the cache's fields and must come before
 * matches; rows with no quantity are rejected.
 */
package com.zendeno.frontend.table.filter2;

import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.LongFilter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.QuantityColumn;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

public class DurationFilter extends LongFilter<IItem> implements EventFilter {

	private TypedFieldAccessor<IQuantity> accessor;

	public DurationFilter(QuantityColumn column, LongRange range) {
		super(column, range);
	}
	
	public QuantityColumn column() {
		return (QuantityColumn)super.getColumn();
	}

	@Override
	public boolean matches(Object[] row) {
		IQuantity q = accessor.get(row);
		// This calls the inherited matches(long) overload, not this method recursively.
		if (q != null) return matches(column().toLongValue(q));
		return false;
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		this.accessor = TypedFieldAccessor.forAccessorKey(column().getAccessorKey(), refs.getFields());
	}

	@Override
	public ColumnBase getColumn() {
		return column();
	}
}
