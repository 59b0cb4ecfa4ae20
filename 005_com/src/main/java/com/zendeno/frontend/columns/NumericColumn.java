/*
 * Base for quantity columns shown as doubles. The display value is the member converted to the
 * subclass's unit, while the raw value is the member's own number without conversion. Both are
 * boxed Doubles and are null when the member is missing. Grouping uses a QuantityFilter over a
 * DoubleRange on this column.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.DoubleRange;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.table.filter2.QuantityFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.UnitLookup;

public abstract class NumericColumn extends AccessorColumn {

    public NumericColumn(String identifier, IAccessorKey<?> accessorKey, EventsView context) {
        super(identifier, accessorKey, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IAccessorKey<IQuantity> getAccessorKey() {
        // This narrows the stored key's type without any check, so the key must yield IQuantity
        // members.
        return (IAccessorKey<IQuantity>) super.getAccessorKey();
    }

    protected abstract IUnit getUnit();

    public Object getDisplayValue(IItem item) {
        return getDoubleValueIn(item, getUnit());
    }

    public double toDoubleValue(IQuantity quantity) {
        return toDouble(quantity, getUnit());
    }

    public Object getRawValue(IItem item) {
        return getDoubleValueIn(item, UnitLookup.NUMBER_UNITY);
    }

    @Override
    public Filter<IItem> createGrouper(DoubleRange range) {
        return new QuantityFilter(this, range);
    }

    @Override
    public Object getValue(Object value) {
        return getDisplayValue((IItem)value);
    }

    /**
     * The Object overload forwards to the IItem overload, and the cast requires each row object to
     * be an IItem.
     */
    @Override
    public Object getRawValue(Object value) {
        return getRawValue((IItem)value);
    }
}
