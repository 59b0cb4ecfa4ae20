/*
 * Range filter tied to one pause phase. For each PhaseList value it finds the entry that matches
 * the stored phase and tests that entry's duration, divided by 1000, against the inherited range.
 * PhasesTable builds one from the selected row. Two filters count as equivalent when their phases
 * match, whatever their ranges.
 */
package com.zendeno.frontend.phases;

import com.welneria.framework.util.StringUtils;
import com.zendeno.agent.model.jvm.PauseRecord;
import com.zendeno.config.option.ScaleRules;
import com.zendeno.display.units.TimeScale;
import com.zendeno.core.heap.PhaseList;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.filter.model.AbstractRangeFilter;
import com.zendeno.frontend.filter.model.LongRange;
import com.zendeno.frontend.filter.model.PhaseFilter;

public class PhaseDurationFilter extends AbstractRangeFilter {

    private final PauseRecord phase;

    public PhaseDurationFilter(PauseRecord phase, LongRange range, Runnable action) {
        super(range, action);
        this.phase = phase;
    }

    @Override
    public boolean isEquivalent(PhaseFilter other) {
        return other instanceof PhaseDurationFilter && ((PhaseDurationFilter) other).phase.matches(phase);
    }

    @Override
    public String getLabel() {
        return phase.getName();
    }

    @Override
    public String getDescription() {
        return StringUtils.decapitalize(phase.getName());
    }

    // Duration of the matching phase, or Long.MAX_VALUE if the list has none
    protected long durationOf(PhaseList values) {
        // Only the first matching phase counts. The division by 1000 truncates, so 2999 becomes 2,
        // which matches the scaling PhasesTable uses when it builds the range.
        return values.getPhases().stream()
                .filter(p -> p.matches(phase))
                .mapToLong(p -> p.getDuration() / 1000)
                .findFirst()
                .orElse(Long.MAX_VALUE);
    }

    @Override
    protected ScaleRules getDefaultScale() {
        return TimeScale.AUTOMATIC;
    }

    @Override
    protected StatisticsUnit getFormat() {
        return StatisticsUnit.TIME;
    }

    @Override
    protected long toLong(Object value) {
        // The value must be a PhaseList; any other type fails here with a ClassCastException.
        return durationOf((PhaseList) value);
    }

}
