package com.zendeno.frontend.columns;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.jfr.events.table.filters.BooleanFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;
import org.openjdk.jmc.common.item.IMemberAccessor;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.QuantityConversionException;
import org.openjdk.jmc.common.unit.UnitLookup;

public abstract class AccessorColumn extends BaseColumn {

    private final IAccessorKey<?> accessorKey;

    public AccessorColumn(String identifier, IAccessorKey<?> accessorKey, EventsView context) {
        // Initialization is deferred with false and run at the end of this constructor, because
        // overriding initialize methods may read the column id, which comes from accessorKey and
        // would still be null if the superclass ran it.
        super(identifier, context, false);
        this.accessorKey = accessorKey;
        initialize();
    }

    public IAccessorKey<?> getAccessorKey() {
        return accessorKey;
    }

    public String getKeyIdentifier() {
        return accessorKey.getIdentifier();
    }

    @Override
    public String getToolTipText(ExpandableRow2 row) {
        return ListUtil.toDisplayName(getAccessorKey().getIdentifier());
    }

    protected <T> T getValueAs(IItem item, Class<T> type) {
        @SuppressWarnings("unchecked")
        IMemberAccessor<?, IItem> accessor = getAccessorFor(item);
        // No accessor for this item's type means the column has no value for the item, and the
        // caller gets null.
        if (accessor == null) {
            return null;
        }
        try {
            // A member of another type fails the cast with ClassCastException; that and any
            // exception thrown inside getMember are printed and turned into null instead of
            // reaching the table.
            return type.cast(accessor.getMember(item));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> IMemberAccessor<T, IItem> getAccessorFor(IItem item) {
        return getAccessor(item, (IAccessorKey<T>) getAccessorKey());
    }

    // Long.MAX_VALUE marks a missing or unconvertible value
    protected Long getLongValueIn(IItem item, IUnit contentUnit) {
        long value = toLong(getValueAs(item, IQuantity.class), contentUnit);
        // A value that really converts to Long.MAX_VALUE is also reported as null, since it cannot
        // be told apart from the marker.
        return value == Long.MAX_VALUE ? null : value;
    }

    protected long toLong(IQuantity quantity, IUnit contentUnit) {
        if (quantity != null) {
            try {
                long value = quantity.longValue();
                // Raw values at either end of the long range are treated as missing before any
                // conversion is tried.
                if (value == Long.MIN_VALUE || value == Long.MAX_VALUE) {
                    return Long.MAX_VALUE;
                }
                // For the unity unit the raw number is returned as is; any other unit goes through
                // longValueIn, so a quantity of 2 KiB read with content unit BYTE yields 2048.
                if (contentUnit == UnitLookup.NUMBER_UNITY) {
                    return value;
                }
                return quantity.longValueIn(contentUnit);
            } catch (IllegalArgumentException | QuantityConversionException e) {
                e.printStackTrace();
                return Long.MAX_VALUE;
            }
        }
        return Long.MAX_VALUE;
    }

    protected Double getDoubleValueIn(IItem item, IUnit contentUnit) {
        double value = toDouble(getValueAs(item, IQuantity.class), contentUnit);
        return value == Double.MAX_VALUE ? null : value;
    }

    protected double toDouble(IQuantity quantity, IUnit contentUnit) {
        if (quantity != null) {
            try {
                double value = quantity.doubleValue();
                if (value == Double.MIN_VALUE || value == Double.MAX_VALUE) {
                    return Double.MAX_VALUE;
                }
                if (contentUnit == UnitLookup.NUMBER_UNITY) {
                    return value;
                }
                return quantity.doubleValueIn(contentUnit);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return Double.MAX_VALUE;
            }
        }
        return Double.MAX_VALUE;
    }

    @Override
    public String getColumnId() {
        return accessorKey.getIdentifier();
    }

    @Override
    public Filter<IItem> createComparator(boolean valueA) {
        // Every accessor column builds its comparator as a BooleanFilter on itself, whatever its
        // value type.
        return new BooleanFilter(this, valueA);
    }
}
