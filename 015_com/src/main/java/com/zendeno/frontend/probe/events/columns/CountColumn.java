/*
 * Column showing the count from the statistics entry at the given index, under the given name
 * followed by "Count". getLongValue, calculateValue and getValue all read the same count; getValue
 * first casts its argument to ClassControlObject.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class CountColumn extends IndexedEventColumn {
    public CountColumn(int index, String name) {
        super(index, name, "Count");
    }

    public Long getLongValue(ClassControlObject eventInfo) {
        return countOf(eventInfo);
    }
    @Override
    protected long calculateValue(ClassControlObject eventInfo) {
        return countOf(eventInfo);
    }

    private long countOf(ClassControlObject eventInfo) {
        return getIndexedValue(eventInfo).getCount();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    public Object getValue(Object value) {
        return getLongValue((ClassControlObject) value);
    }
}
