/*
 * Base for columns that show a per-event number tied to one event kind, and that keep the events
 * view they filter against. A subclass names its kind through getAggregate and supplies
 * getLongValue, and both getValue and getTimingValue route through that number. createFilter first
 * narrows the matching tab's chart to the chosen range and then returns a filter that reads that
 * tab's chart selection on demand.
 */
package com.zendeno.frontend.eventtable.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.chart.ChartSettingsHolder;
import com.zendeno.frontend.d.b.grid.ExpandableRow2;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.connectionleaks.view.ProbeEventKind;
import com.zendeno.frontend.connectionleaks.view.ProbeEventsView;
import com.zendeno.frontend.probefilter.ProbeFilter;

public abstract class TimingColumn extends AbstractColumn {
    private ProbeEventsView source;

    public TimingColumn(String aHeader, ProbeEventsView aSource) {
        super(aHeader);
        source = aSource;
    }

    /**
     * The kind chooses both the property name and the tab that createFilter drives.
     */
    protected abstract ProbeEventKind getAggregate();

    public Long getTimingValue(ProbeEvent aProbeEvent) {
        return getLongValue(aProbeEvent);
    }

    @Override
    public TotalMode getTotalMode() {
        return TotalMode.CALCULATE;
    }

    @Override
    public String getPropertyName(ExpandableRow2 aExpandableRow) {
        // For example, a kind named DURATION yields the property "duration".
        return getAggregate().name().toLowerCase();
    }

    protected ProbeEventsView getSource() {
        return source;
    }

    @Override
    public Filter<ProbeEvent> createFilter(LongRange aRange) {
        long timeBeginMs = aRange.minValue();
        long timeEndMs = aRange.maxValue();

        // The range bounds are pushed into the tab's chart before the filter is built, so the
        // chart already shows the filtered span.
        ProbeEventsView.EventTab tab = getSource().getTab(getAggregate());
        tab.applyToView(view -> {
            view.getSource().setRange(timeBeginMs, timeEndMs);
        });
        // The supplier calls applyToView each time it runs, so the filter reads the chart's
        // selection at that moment rather than one captured here.
        return new ProbeFilter(getAggregate(), aRange, () -> {
            return tab.applyToView(ChartSettingsHolder::getSelection);
        });
    }

    @Override
    public Object getValue(Object aInternalObject) {
        return getTimingValue((ProbeEvent) aInternalObject);
    }
}
