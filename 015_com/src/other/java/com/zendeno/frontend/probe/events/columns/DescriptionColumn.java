/*
 * Column with the given header that shows each event's description, typed as STRING. It stretches
 * to fill spare width, has a preferred width of 400 and uses width factor -1, like long-text
 * argument columns.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class DescriptionColumn extends BaseEventColumn {
    public DescriptionColumn(String name) {
        super(name);
        setStretch(true);
    }

    @Override
    public Object getValue(ClassControlObject eventInfo) {
        return eventInfo.getDescription();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 400;
    }

    @Override
    protected int getWidthFactor() {
        return -1;
    }
}
