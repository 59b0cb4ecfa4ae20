/*
 * Column that accepts any member value and shows it with toString; format throws
 * NullPointerException when given null.
 */
package com.zendeno.frontend.columns;

import com.zendeno.frontend.eventcalc.EventsView;

import org.openjdk.jmc.common.item.IAccessorKey;

public class ObjectColumn extends TypedColumn<Object> {

    public ObjectColumn(String identifier, IAccessorKey<?> key, EventsView context) {
        super(identifier, key, context);
    }

    @Override
    public Class<Object> getValueType() {
        return Object.class;
    }

    @Override
    public String format(Object value) {
        return value.toString();
    }
}
