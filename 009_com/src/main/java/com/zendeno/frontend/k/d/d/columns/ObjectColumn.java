/*
 * Shows any value as its toString text and draws cells with an ObjectRenderer. The value type is
 * Object, so every value read through the key fits the column.
 */
package com.zendeno.frontend.k.d.d.columns;

import com.welneria.framework.gui.renderers.CellRenderer;
import com.zendeno.frontend.jfr.events.table.EventView;

import org.openjdk.jmc.common.item.IAccessorKey;

/**
 * Column displaying object values.
 */
public class ObjectColumn extends TypedColumn<Object> {

    public ObjectColumn(String name, IAccessorKey<?> key, EventView view) {
        super(name, key, view);
    }

    @Override
    public Class<Object> getValueType() {
        return Object.class;
    }

    @Override
    public String formatValue(Object value) {
        // Expects a non-null value, since calling toString on null throws NullPointerException.
        return value.toString();
    }

    @Override
    protected CellRenderer createRenderer() {
        return new ObjectRenderer();
    }

}
