/*
 * Column showing the duration of the statistics entry at its index, headed by the name plus
 * "Duration" and drawn by DurationCellRenderer. getLongValue and getValue return the same number.
 * getValue first casts its argument to ClassControlObject, which fails for any other type.
 */
package com.zendeno.frontend.probe.events.columns;

import com.welneria.framework.gui.table.ValueRenderer;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;
import com.zendeno.frontend.views.DurationCellRenderer;

public class DurationColumn extends IndexedEventColumn {
    public DurationColumn(int index, String name) {
        super(index, name, "Duration");
    }

    public Long getLongValue(ClassControlObject eventInfo) {
        return calculateValue(eventInfo);
    }

    @Override
    protected long calculateValue(ClassControlObject eventInfo) {
        return getIndexedValue(eventInfo).getDuration();
    }

    @Override
    protected ValueRenderer createRenderer() {
        return new DurationCellRenderer();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    public Object getValue(Object value) {
        return getLongValue((ClassControlObject) value);
    }
}
