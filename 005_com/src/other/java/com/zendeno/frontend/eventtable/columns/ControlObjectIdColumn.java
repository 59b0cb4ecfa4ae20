/*
 * Shows an event's id in a narrow ID-typed column that is hidden by default. The header joins the
 * probe's subtitle and the localized id label with one space between them.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;

public class ControlObjectIdColumn extends AbstractColumn {

    public ControlObjectIdColumn(ProbeModel node) {
        super(node.getSubtitle() + " " + ProbeMessages.getString("id.column"));
    }

    @Override
    public Integer getValue(ProbeEvent aProbeEvent) {
        // Reads the event's own id rather than a type or index, under the property name
        // controlObjectId.
        return aProbeEvent.getId();
    }

    @Override
    public int getDefaultWidth() {
        return 50;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.ID;
    }

    @Override
    public boolean isHiddenByDefault() {
        return true;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        return "controlObjectId";
    }
}
