/*
 * Range filter over probe events in which a single ProbeEventKind supplies the value, default
 * scale, unit, column title and expression text. extractValue casts each event and reads its value
 * through the kind's value function. Two filters are equivalent when they share the same kind,
 * whatever their ranges.
 */
package com.zendeno.frontend.probefilter;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.frontend.filter.AbstractLongRangeFilter;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.connectionleaks.view.ProbeEventKind;

public class ProbeFilter extends AbstractLongRangeFilter
{
    private final ProbeEventKind probeType;
    private final Runnable listener;

    public ProbeFilter(ProbeEventKind probeType, LongRange range)
    {
        this(probeType, range, null);
    }

    public ProbeFilter(ProbeEventKind probeType, LongRange range, Runnable listener)
    {
        super(range, listener);
        this.probeType = probeType;
        this.listener = listener;
    }

    public String columnTitle()
    {
        return probeType.getLabel();
    }

    public String expressionText()
    {
        // For example, a kind named LEAK gives leakFilter.
        return probeType.name().toLowerCase() + "Filter";
    }

    public boolean isEquivalent(Filter filter)
    {
        // Only the kind is compared, by reference, and the range plays no part.
        return filter instanceof ProbeFilter && ((ProbeFilter) filter).probeType == probeType;
    }

    @Override
    public void runCallback()
    {
        // The listener is optional. The two-argument constructor passes null, and runCallback then
        // does nothing.
        if (listener != null) {
            listener.run();
        }
    }

    protected long readValue(ProbeEvent event)
    {
        return probeType.getValueFunction().applyAsLong(event);
    }

    @Override
    protected ScaleOption defaultScale()
    {
        return probeType.getCollectionMode();
    }

    @Override
    protected StatisticsUnit units()
    {
        return probeType.getDisplayUnit();
    }

    @Override
    protected long extractValue(Object event)
    {
        return readValue((ProbeEvent) event);
    }
}
