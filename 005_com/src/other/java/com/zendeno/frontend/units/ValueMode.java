/*
 * Display modes, each pairing a unit enum class with its default unit and a localized label. Each
 * label is looked up once, when the enum is initialized, and stays fixed in a final field after
 * that.
 */
package com.zendeno.frontend.units;

import com.zendeno.frontend.FrontendMessages;

public enum ValueMode {

    ELAPSED_TIME(TimeScale.class, TimeScale.MILLISECONDS, FrontendMessages.getMessage("time.label")),
    DURATION(DetailedTimeUnit.class, DetailedTimeUnit.MILLISECONDS, FrontendMessages.getMessage("duration.label")),
    MEMORY(MemoryUnit.class, MemoryUnit.BYTES, FrontendMessages.getMessage("memory.label"));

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
