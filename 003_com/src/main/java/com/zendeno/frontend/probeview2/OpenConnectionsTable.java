/*
 * Builds the column set of the table of open virtual connections: the base columns, then an
 * "opened at" start time column that is sortable and grouped, a thread column and a connection
 * column. The last step adds selection info from the first entry of the probe handle's special
 * event metadata. The table belongs to a LeaksView, and the columns take that owner as their view.
 */
package com.zendeno.frontend.probeview2;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.frontend.grid.ColumnDefinition;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probeview.SessionProbeConfig;
import com.zendeno.frontend.columns.ConnectionColumn;
import com.zendeno.frontend.columns.StartTimeColumn;
import com.zendeno.frontend.columns.ThreadColumn;

import java.util.List;

/**
 * A table with open virtual connections.
 */
public class OpenConnectionsTable extends BaseTable {
    public OpenConnectionsTable(LeaksView window, SessionProbeConfig config) {
        super(window, config);
    }

    @Override
    protected void addColumns(List<ColumnDefinition<ProbeEvent>> columns) {
        super.addColumns(columns);

        SessionProbeConfig config = getConfig();
        // The owner is the LeaksView given to the constructor, typed here as AbstractEventsView.
        AbstractEventsView y = getOwner();

        // Only the start time column is sortable and grouped, under the "opened at" title.
        columns.add(
                new StartTimeColumn(ProbeMessages.getString("opened.at.column"), config, y)
                    .setSortable(true)
                    .setGrouped(true));
        columns.add(new ThreadColumn(getOwner()));
        columns.add(new ConnectionColumn(config, getOwner()));

        // Only the first special event metadata entry is used, cast to SpecialEventMetaData.
        addSelectionInfo(columns, (SpecialEventMetaData)config.getProbeHandle().getSpecialEventMetaData().getFirst());
    }

    @Override
    public String getTitle() {
        return ProbeMessages.getString("open.virtual.connections.column");
    }
}
