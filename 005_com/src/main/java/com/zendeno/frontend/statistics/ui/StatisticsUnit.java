/*
 * Units for statistics values. Each unit has a localized label, a suffix string and a ScaleKind,
 * or null for plain counts and samples.
 */
package com.zendeno.frontend.statistics.ui;

import com.zendeno.display.units.ScaleKind;
import com.zendeno.frontend.FrontendMessages;

public enum StatisticsUnit {
    /**
     * The labels are looked up once, when the enum class is initialized, so later changes to the
     * messages do not reach these constants.
     */
    COUNT(FrontendMessages.getMessage("statistics.unit.count"), "", null),
    SAMPLES(FrontendMessages.getMessage("statistics.unit.samples"), "", null),
    SIZE(FrontendMessages.getMessage("statistics.unit.size"), "bytes", ScaleKind.SIZE),
    TIME(FrontendMessages.getMessage("statistics.unit.time"), "microseconds", ScaleKind.TIME),
    FREQUENCY(FrontendMessages.getMessage("statistics.unit.frequency"), "Hz", ScaleKind.FREQUENCY);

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
