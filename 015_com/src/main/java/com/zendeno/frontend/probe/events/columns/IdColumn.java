/*
 * Column headed "ID" that shows the event's ID, typed as STRING. It has a preferred width of 80
 * and an alignment value of 2, and is marked as the identifier column.
 */
package com.zendeno.frontend.probe.events.columns;

import com.zendeno.core.model.ClassControlObject;
import com.zendeno.frontend.ui.views.table.ColumnType;

public class IdColumn extends BaseEventColumn {
    public IdColumn() {
        super("ID");
    }

    @Override
    public Object getValue(ClassControlObject eventInfo) {
        return eventInfo.getId();
    }

    @Override
    public ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public int getPreferredWidth() {
        return 80;
    }

    @Override
    public int getAlignment() {
        return 2;
    }
    
    @Override
    public boolean isIdentifier() {
        return true;
    }
}
