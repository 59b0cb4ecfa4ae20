/*
 * Name column for timing rows, typed as a styled string. When the model has a display name for the
 * row name, that is returned unchanged; otherwise the raw name is escaped so it is treated as text
 * rather than as styling markup.
 */
package com.zendeno.frontend.timing.column;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;

public class StyledLabelColumn extends ColumnBase {
    public StyledLabelColumn(String name, TimingModel table) {
        super(name, table);
    }

    @Override
    public Object getValue(TimingRow row) {
        String name = row.getName();
        String cspecLabel = getTable().getDisplayName(name);
        if (cspecLabel != null)
            return cspecLabel;
        return StyledLabelUtil.escape(name);
    }

    @Override
    public ColumnType getType() {
        return ColumnType.STYLED_STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 300;
    }

    @Override
    protected int getRowFactor() {
        return -1;
    }
}
