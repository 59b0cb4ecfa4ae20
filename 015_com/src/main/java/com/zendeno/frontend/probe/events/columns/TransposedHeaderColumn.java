/*
 * Column headed "Transposed Header" whose cell holds the fixed text "Value" for every event,
 * whatever the event contains.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class TransposedHeaderColumn extends BaseEventColumn {
    public TransposedHeaderColumn() {
        super("Transposed Header");
    }

    @Override
    public Object getValue(ClassControlObject eventInfo) {
        return "Value";
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }
}
