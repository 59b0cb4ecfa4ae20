/*
 * Lists the units a chart telemetry can use, pairing each with a persistence key and a probe Unit;
 * getKey and getValues let it be stored and listed as a named enum.
 */
package com.zendeno.telemetry;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.api.agent.probe.Unit;

/**
 * Units available for chart telemetries, each mapped to a probe {@link Unit}.
 */
public enum ChartUnit implements NamedEnum {

    PLAIN("plain", Unit.PLAIN),
    PER_SECOND("perSecond", Unit.PER_SECOND),
    PERCENT("percent", Unit.PERCENT),
    MILLISECONDS("milliseconds", Unit.MILLISECONDS),
    MICROSECONDS("microseconds", Unit.MICROSECONDS),
    NANOSECONDS("nanoseconds", Unit.NANOSECONDS),
    BYTES("bytes", Unit.BYTES),;

    private final String label;
    private final Unit unit;

    ChartUnit(String label, Unit unit) {
        this.label = label;
        this.unit = unit;
    }

    public Unit getUnit() {
        return unit;
    }

    @Override
    public String getKey() {
        return label;
    }

    public ChartUnit[] getChartUnits() {
        return values();
    }

    @Override
    public String toString() {
        // Display text comes from the probe unit, so it can differ from the key that getKey
        // returns and that settings store.
        return unit.toString();
    }

    @Override
    public Enum[] getValues() {
        return getChartUnits();
    }
}
