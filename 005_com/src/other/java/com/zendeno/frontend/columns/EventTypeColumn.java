/*
 * Column showing each item's event type name, with the fixed id "eventType", a default width of
 * 150 and filtering turned off; its title comes from the message bundle.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.eventcalc.EventsView;
import com.zendeno.frontend.views.jfr.JfrMessages;

import org.openjdk.jmc.common.item.IItem;

public class EventTypeColumn extends BaseColumn {

    public EventTypeColumn(EventsView context) {
        // It uses the constructor that initializes at once, since it has no fields to set first.
        super(JfrMessages.getString("event.type.column"), context);
    }

    public Object getEventType(IItem item) {
        return item.getType().getName();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    public String getColumnId() {
        return "eventType";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public Object getValue(Object value) {
        return getEventType((IItem) value);
    }
}
