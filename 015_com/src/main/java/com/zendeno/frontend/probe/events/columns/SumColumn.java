/*
 * Column showing a sum from an event's statistics: index picks the statistics entry and
 * attributeIndex picks the sum within it. The header joins the name, the modifier and "Sum". For
 * example, name "read" with modifier "Total" gives "Read Total Sum" when capitalize upper-cases
 * the first letter.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class SumColumn extends IndexedEventColumn {
    private int attributeIndex;

    public SumColumn(int index, String name, String modifier, int attributeIndex) {
        super(index, name, modifier + " Sum");
        this.attributeIndex = attributeIndex;
    }

    public Long getLongValue(ClassControlObject eventInfo) {
        return calculateValue(eventInfo);
    }

    @Override
    protected long calculateValue(ClassControlObject eventInfo) {
        return getIndexedValue(eventInfo).getSum(attributeIndex);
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
