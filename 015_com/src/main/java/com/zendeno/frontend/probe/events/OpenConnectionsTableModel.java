/*
 * Table model for the open connections view. After the inherited columns it adds the open time,
 * connection ID, connection type and one column per attribute of the first special event metadata.
 * It decides whether two rows match by comparing the events themselves.
 */
package com.zendeno.frontend.probe.events;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.EventMetaData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.probe.ProbeInfo;
import com.zendeno.frontend.probe.events.table.ConnectionIdColumn;
import com.zendeno.frontend.probe.events.table.ConnectionTypeColumn;
import com.zendeno.frontend.probe.events.table.EventTimeColumn;
import com.zendeno.frontend.ui.views.table.ColumnBase;

import java.util.List;

public class OpenConnectionsTableModel extends AbstractEventsTableModel {
    public OpenConnectionsTableModel(OpenConnectionsTab connectionsModel, ProbeInfo probeInfo) {
        super(connectionsModel, probeInfo);
    }

    @Override
    protected void addColumns(List<ColumnBase<ProbeEvent>> columns) {
        super.addColumns(columns);
        ProbeInfo probeInfo = getProbeInfo();
        FrontendContext fc = (FrontendContext) getTab().getFrontend();
        // The default sort is ascending by open time, so the oldest open connections come first.
        columns.add(new EventTimeColumn("Opened At", fc, probeInfo).setDefaultSort(true).setAscending(true));
        columns.add(new ConnectionIdColumn());
        columns.add(new ConnectionTypeColumn(probeInfo));
        // Takes element 0 of the special event metadata, so the probe metadata must provide at
        // least one entry.
        addAttributeColumns(columns, fc, probeInfo.getMetaData(),
                (EventMetaData) probeInfo.getMetaData().getSpecialEventMetaData().get(0));
    }

    @Override
    public boolean isSameEvent(ProbeEvent row1, ProbeEvent row2) {
        // ProbeEventRow.equals calls this to match rows.
        return row1.equalsEvent(row2);
    }
}
