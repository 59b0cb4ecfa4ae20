/*
 * Column holding an event's EventKind object, with custom type handling and a TypeFilterEditor for
 * filtering by event type.
 */
package com.zendeno.frontend.monitorhistory.column;

import com.welneria.framework.gui.filter.FilterEditor;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.views.common.editors.TypeFilterEditor;

public class TypeColumn extends MonitorHistoryColumn {
    public TypeColumn() {
        super("Type");
    }

    @Override
    public Object getValue(ProfileEvent event) {
        // The EventKind itself is returned rather than text.
        return event.getType();
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected FilterEditor createFilterEditor() {
        return new TypeFilterEditor();
    }

    @Override
    protected int getPreferredWidth() {
        return 100;
    }

    @Override
    protected int getPriority() {
        return 2;
    }
}
