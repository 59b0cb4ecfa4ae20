/*
 * Table model for open connections. After the superclass columns, it adds the opened-at column,
 * which is sortable and the default sort column, then the open-since and type columns. The
 * description, thread and argument columns of the probe's first special event metadata come last.
 */
package com.zendeno.frontend.connectionleaks.view;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.probes2.ProbeModel;
import com.zendeno.frontend.eventtable.columns.OpenSinceColumn;
import com.zendeno.frontend.eventtable.columns.StartTimeColumn;
import com.zendeno.frontend.eventtable.columns.TypeColumn;

import java.util.List;

public class OpenConnectionsColumns extends AbstractLeaksTable {
    public OpenConnectionsColumns(ConnectionLeaksView connectionsView, ProbeModel options) {
        super(connectionsView, options);
    }

    @Override
    protected void createColumns(List<ColumnBase<ProbeEvent>> result) {
        super.createColumns(result);

        ProbeModel options = getOptions();
        FrontendContext mainView = (FrontendContext) getParentView().getContext();

        result.add(new StartTimeColumn(ProbeMessages.getString("opened.at.column"), mainView, options).setSortable(true).setDefaultSortColumn(true));
        result.add(new OpenSinceColumn());
        result.add(new TypeColumn(options));

        // Only the first special event metadata entry supplies the argument columns.
        addColumnsFor(result, mainView, options.getProbeDef(), (SpecialEventMetaData) options.getProbeDef().getSpecialEventMetaData().get(0));
    }

    @Override
    public boolean isSameRow(ProbeEvent rowA, ProbeEvent rowB) {
        // Compares event content instead of identity, so two distinct objects describing the same
        // event count as one row.
        return rowA.equalsEvent(rowB);
    }

    @Override
    public String getSortTitle() {
        return ProbeMessages.getString("open.virtual.connections.column");
    }
}
