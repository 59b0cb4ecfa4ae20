/*
 * Shows each event's numeric control object ID as a string-typed column that spans two and reports
 * itself as aggregate. The header is the probe item's label followed by " ID", so a label of
 * Connection gives "Connection ID".
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.frontend.table.ColumnType;
import com.zendeno.frontend.table.ExpandableValueRow;
import com.zendeno.frontend.probes.ProbeItem;

public class ControlObjectIdColumn extends ProbeColumn {
    public ControlObjectIdColumn(ProbeItem controlObject) {
        super(controlObject.getItemLabel() + " ID");
    }

    @Override
    public Integer getValue(BaseProbeEvent call) {
        // The int ID is boxed to Integer to match the overridden return type.
        return call.getControlObjectId();
    }

    @Override
    public int getMinWidth() {
        return 50;
    }

    @Override
    protected ColumnType getColumnType() {
        return ColumnType.STRING;
    }

    @Override
    public int getSpan() {
        return 2;
    }

    @Override
    public boolean isAggregate() {
        return true;
    }

    @Override
    public String getExportName(ExpandableValueRow row) {
        return "controlObjectId";
    }
}
