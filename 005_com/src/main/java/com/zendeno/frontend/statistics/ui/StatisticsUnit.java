package com.zendeno.frontend.statistics.ui;

import com.zendeno.display.units.ScaleKind;
import com.zendeno.frontend.menu.Messages;

/**
 * A null ScaleKind marks plain counts that are shown without unit scaling.
 */
public enum StatisticsUnit {
    COUNT(Messages.getMessage("statistics.unit.count"), "", null),
    SAMPLES(Messages.getMessage("statistics.unit.samples"), "", null),
    SIZE(Messages.getMessage("statistics.unit.size"), "bytes", ScaleKind.SIZE),
    TIME(Messages.getMessage("statistics.unit.time"), "microseconds", ScaleKind.TIME),
    FREQUENCY(Messages.getMessage("statistics.unit.frequency"), "Hz", ScaleKind.FREQUENCY);

    private final String label;
    private final String suffix;
    private final ScaleKind unitType;

    StatisticsUnit(String label, String suffix, ScaleKind unitType) {
        this.label = label;
        this.suffix = suffix;
        this.unitType = unitType;
    }

    public ScaleKind getUnitType() {
        return unitType;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        return label;
    }
}
