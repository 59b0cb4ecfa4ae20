/*
 * Range filter over garbage-collection rows, tied to one phase. For each row it finds the first
 * pause in that collection that is the same phase and divides its duration by 1000. That number is
 * the value the inherited long-range filter works with, shown in time units on an automatic scale.
 * The phase name serves as both the column title and the quoted expression text.
 */
package com.zendeno.frontend.phase.view;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.core.heap2.GarbageCollection;
import com.zendeno.display.units.ScaleOption;
import com.zendeno.display.units.TimeScale;
import com.zendeno.frontend.filter.AbstractLongRangeFilter;
import com.zendeno.frontend.filter.Filter;
import com.zendeno.frontend.filter.LongRange;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public class PhaseThresholdFilter extends AbstractLongRangeFilter
{

    private final PhasePause phase;

    public PhaseThresholdFilter(final PhasePause phase, final LongRange range, final Runnable onUpdate)
    {
        super(range, onUpdate);
        this.phase = phase;
    }

    @Override
    public boolean isEquivalent(final Filter other)
    {
        return other instanceof PhaseThresholdFilter
            && ((PhaseThresholdFilter) other).phase.isSamePhase(phase);
    }

    @Override
    public String columnTitle()
    {
        return phase.getName();
    }

    @Override
    public String expressionText()
    {
        return ListUtil.quote(phase.getName());
    }

    protected long findDurationSeconds(final GarbageCollection gc)
    {
        return gc.getPhasePauses().stream()
                 .filter(p -> p.isSamePhase(phase))
                 .mapToLong(p -> p.getDuration() / 1000)
                 .findFirst()
                 .orElse(Long.MAX_VALUE);
    }

    @Override
    protected ScaleOption defaultScale()
    {
        return TimeScale.AUTOMATIC;
    }

    @Override
    protected StatisticsUnit units()
    {
        return StatisticsUnit.TIME;
    }

    @Override
    protected long extractValue(final Object row)
    {
        GarbageCollection gc = (GarbageCollection) row;
        return findDurationSeconds(gc);
    }
}
