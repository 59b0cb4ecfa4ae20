/*
 * Column showing the throughput of the statistics entry at its index, drawn with SizeCellRenderer
 * and typed CUSTOM. getLongValue and calculateValue return the same number. getValue casts its
 * argument to ClassControlObject before reading, and fails for other types.
 */
package com.zendeno.frontend.probe.events.columns;

import com.welneria.framework.gui.table.ValueRenderer;
import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.views.probes.base.SizeCellRenderer;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class ThroughputColumn extends IndexedEventColumn {
    public ThroughputColumn(int index, String name) {
        super(index, name, "Throughput");
    }

    public Long getLongValue(ClassControlObject eventInfo) {
        return calculateValue(eventInfo);
    }

    @Override
    protected long calculateValue(ClassControlObject obj) {
        return getIndexedValue(obj).getThroughput();
    }

    @Override
    protected ValueRenderer createRenderer() {
        return new SizeCellRenderer();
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
