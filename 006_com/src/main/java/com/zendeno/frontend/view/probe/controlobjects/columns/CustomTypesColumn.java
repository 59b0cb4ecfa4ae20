package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * The custom open type of a control object, looked up in the probe's type names by the object's
 * type index.
 */
public class CustomTypesColumn extends Column {

    private final Probe3 probe;

    public CustomTypesColumn(Probe3 probe) {
        super("Type");
        this.probe = probe;
    }

    @Override
    public Object getCellValue(Object value) {
        String[] names = probe.getCustomOpenTypeNames();
        int index = ((SampleCounter) value).getType();
        // Indexes outside the type names give a placeholder instead of failing.
        if (names != null && index >= 0 && index < names.length) {
            return names[index];
        }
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
}
