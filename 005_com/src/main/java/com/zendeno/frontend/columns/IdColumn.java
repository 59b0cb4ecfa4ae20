/*
 * Column that shows an item member of a fixed Java type as text through the subclass's format
 * method and offers a text pattern filter on the same accessor key. Its id, which also serves as
 * its key and property name, is the accessor key identifier with "Id" appended.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.filter.AbstractPatternFilter;
import com.zendeno.frontend.table.filter2.ColumnTextFilter;

import org.openjdk.jmc.common.item.IAccessorKey;
import org.openjdk.jmc.common.item.IItem;

public abstract class IdColumn<T> extends AccessorColumn {

    private Class<T> type;

    public IdColumn(String identifier, IAccessorKey<?> key, Class<T> type, EventsView context) {
        super(identifier, key, context);
        this.type = type;
    }

    public Class<T> getValueType() {
        return type;
    }

    public String getFormattedValue(IItem item) {
        // getValueAs returns null when the member is missing or is not of the given type, so
        // format implementations get null in those cases.
        return format(getValueAs(item, type));
    }

    public abstract String format(T value);

    @Override
    public ColumnType getColumnType() {
        return ColumnType.ID;
    }

    @Override
    public AbstractPatternFilter<IItem> createEditor(String label, FilterOptions options) {
        return new ColumnTextFilter<>(this, label, options, getAccessorKey());
    }

    @Override
    public String getPropertyName() {
        return getColumnId();
    }

    @Override
    public String getColumnId() {
        // For a key identifier "thread" this yields "threadId"; getKey, getPropertyName and the
        // settings lookups for position and enablement all see this value.
        return super.getColumnId() + "Id";
    }

    @Override
    public Object getValue(Object value) {
        return getFormattedValue((IItem)value);
    }
}
