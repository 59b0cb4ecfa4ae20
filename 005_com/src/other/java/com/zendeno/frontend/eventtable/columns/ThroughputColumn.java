/*
 * Timing column for event throughput, tied to the THROUGHPUT kind so that its range filter drives
 * that tab. refresh sets the renderer's unit mode from the events store for the view's current
 * time scale. Both renderer accessors cast the base renderer to a SizeCellRenderer.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.d.display.SizeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.connectionleaks.view.ProbeEventKind;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;

import javax.swing.table.TableCellRenderer;

public class ThroughputColumn extends TimingColumn implements Refreshable {
    public ThroughputColumn(ProbeEventsView aSource) {
        super(ProbeMessages.getString("throughput.column"), aSource);
    }

    @Override
    protected ProbeEventKind getAggregate() {
        return ProbeEventKind.THROUGHPUT;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.THROUGHPUT;
    }

    public SizeCellRenderer getRenderer() {
        return (SizeCellRenderer) super.getCellRenderer();
    }

    /**
     * Protected hook between the event and getLongValue. Overriding it changes both the shown
     * value and what getTimingValue returns.
     */
    protected long getThroughput(ProbeEvent aProbeEvent) {
        return aProbeEvent.getThroughput();
    }

    @Override
    public void refresh() {
        ProbeEventsView source = getSource();
        // The unit mode changes only when refresh runs, so a new time scale shows in cells only
        // after the next refresh.
        getRenderer().setUnitMode(source.getEventsStore().getThroughputUnit(source.getContext().getViewSettings().getTimeScale()));
    }

    @Override
    protected long getLongValue(Object aInternalObject) {
        return getThroughput((ProbeEvent) aInternalObject);
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return getRenderer();
    }
}
