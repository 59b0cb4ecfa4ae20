package com.zendeno.frontend.units;

import com.zendeno.frontend.menu.Messages2;

/**
 * Pairs each mode with its unit enum class and default unit. Labels are resolved through Messages2
 * once, when this enum is first initialized.
 */
public enum ValueMode {

    ELAPSED_TIME(TimeScale.class, TimeScale.MILLISECONDS, Messages2.getMessage("time.label")),
    DURATION(DetailedTimeUnit.class, DetailedTimeUnit.MILLISECONDS, Messages2.getMessage("duration.label")),
    MEMORY(MemoryUnit.class, MemoryUnit.BYTES, Messages2.getMessage("memory.label"));

    private final Class<? extends DurationUnit> type;
    private final String label;
    private final DurationUnit unit;

    ValueMode(Class<? extends DurationUnit> type, DurationUnit timeUnit, String label) {
        this.type = type;
        this.label = label;
        unit = timeUnit;
    }

    public Class<? extends DurationUnit> getType() {
        return type;
    }

    public DurationUnit getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }
}
