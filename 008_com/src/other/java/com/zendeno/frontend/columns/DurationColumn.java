/*
 * Shows each event's duration, drawn by a DurationRenderer in a custom-typed column that is marked
 * as totaled. The displayed value and the numeric value both come from getDuration.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.views.renderers.DurationRenderer;
import com.sylanex.base.widgets.renderers.StyledCellRenderer;

public class DurationColumn extends ProbeColumn {
    public DurationColumn() {
        super("Duration");
    }

    @Override
    public Long getValue(BaseProbeEvent call) {
        // Going through getNumericValue keeps the displayed and numeric values in step. An
        // override of getNumericValue changes both, and the long result is boxed to Long here.
        return getNumericValue(call);
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.CUSTOM;
    }

    @Override
    protected StyledCellRenderer createRenderer() {
        return new DurationRenderer();
    }

    @Override
    public boolean isTotaled() {
        return true;
    }

    @Override
    protected long getNumericValue(BaseProbeEvent call) {
        return call.getDuration();
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        return "duration";
    }
}
