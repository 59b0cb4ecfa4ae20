/*
 * Timing column for event durations, tied to the DURATION kind so that its range filter drives
 * that tab. refresh sets the renderer's unit from the events store for the view's current time
 * scale. Both renderer accessors cast the base renderer to a TimeCellRenderer.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.TimeCellRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.d.b.grid.Refreshable;
import com.zendeno.frontend.connectionleaks.view.ProbeEventKind;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends TimingColumn implements Refreshable {
    public DurationColumn(ProbeEventsView aSource) {
        super(FrontendMessages.getMessage("duration.column"), aSource);
    }

    @Override
    protected ProbeEventKind getAggregate() {
        return ProbeEventKind.DURATION;
    }

    @Override
    public ColumnType getType() {
        return ColumnType.DURATION;
    }

    public TimeCellRenderer getRenderer() {
        return (TimeCellRenderer) super.getCellRenderer();
    }

    /**
     * Protected hook between the event and getLongValue. Overriding it changes both the shown
     * value and what getTimingValue returns.
     */
    protected long getDuration(ProbeEvent aProbeEvent) {
        return aProbeEvent.getDuration();
    }

    @Override
    public void refresh() {
        ProbeEventsView source = getSource();
        // The unit changes only when refresh runs, so a new time scale shows in cells only after
        // the next refresh.
        getRenderer().setUnit(source.getEventsStore().getDurationUnit(source.getContext().getViewSettings().getTimeScale()));
    }

    @Override
    protected long getLongValue(Object aInternalObject) {
        return getDuration((ProbeEvent) aInternalObject);
    }

    @Override
    public TableCellRenderer getCellRenderer() {
        return getRenderer();
    }
}
