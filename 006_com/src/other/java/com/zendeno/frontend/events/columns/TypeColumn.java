/*
 * String column naming each counter's type from the probe's custom open type names, with width 150
 * and max rows 3.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class TypeColumn extends BaseColumn {
    private Probe3 probe;

    public TypeColumn(Probe3 probe) {
        super("Type");
        this.probe = probe;
    }

    /**
     * The type is a direct index into the names: with three names, types 0 to 2 map to a name,
     * while 3 or -1 give <unknown> instead of an out-of-bounds read.
     */
    public Object getType(SampleCounter counter) {
        String[] names = this.probe.getCustomOpenTypeNames();
        int type = counter.getType();
        if (type >= 0 && type < names.length)
            return names[type];
        return "<unknown>";
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getMaxRows() {
        return 3;
    }

    @Override
    public Object getCellValue(Object o) {
        return getType((SampleCounter) o);
    }
}
