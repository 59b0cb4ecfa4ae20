/*
 * Column that shows each event's type object, drawn by a ColorRenderer rather than as plain text;
 * its width stays at the base default.
 */
package com.zendeno.frontend.views.monitors.history.columns;

import com.welneria.framework.gui.quicksearch.SearchCellRenderer;
import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timeline.renderers.ColorRenderer;

public class TypeColumn extends AbstractMonitorColumn {
    public TypeColumn() {
        super(FrontendMessages.getString("type.column"));
    }

    /**
     * Returns the type object unchanged and leaves its display to ColorRenderer.
     */
    @Override
    public Object getValue(ProfileEvent event) {
        return event.getType();
    }

    @Override
    public ColumnType getType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected SearchCellRenderer createDefaultRenderer() {
        return new ColorRenderer();
    }

    @Override
    protected int getPriority() {
        return 2;
    }
}
