package com.zendeno.frontend.table.filter2;

import com.zendeno.core.field.accessor.JfrEventReader;
import com.zendeno.core.field.accessor.TypedFieldAccessor;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.filter.DoubleRange;
import com.zendeno.frontend.eventcalc.EventFilter;
import com.zendeno.frontend.columns.NumericColumn;

import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;

/**
 * Range filter on a numeric column, converting each quantity to a double in the column's unit.
 */
public class QuantityFilter extends com.zendeno.frontend.filter.DoubleFilter<IItem> implements EventFilter {

	private TypedFieldAccessor<IQuantity> accessor;

	public QuantityFilter(NumericColumn column, DoubleRange range) {
		super(column, range);
	}
	
	public NumericColumn column() {
		return (NumericColumn)super.getColumn();
	}

	@Override
	public boolean matches(Object[] row) {
		IQuantity q = accessor.get(row);
		// Rows without a value never match, whatever the range is.
		if (q != null) return matches(column().toDoubleValue(q));
		return false;
	}

	@Override
	public void applyContext(JfrEventReader.MethodDescCache refs) {
		// Binds the accessor to the field layout of the current reader; this must happen before
		// any call to matches.
		this.accessor = TypedFieldAccessor.forAccessorKey(column().getAccessorKey(), refs.getFields());
	}

	@Override
	public ColumnBase getColumn() {
		return column();
	}
}
