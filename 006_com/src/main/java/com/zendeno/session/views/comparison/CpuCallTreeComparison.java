package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.TimeUnit2;
import com.zendeno.chart.options.UnitFamily;

import org.jdom2.Element;

/**
 * Settings of the CPU call tree comparison view: the comparison tree settings with a time unit.
 */
public class CpuCallTreeComparison extends ComparisonTree {
    private static final String UNIT_KEY = "unit";

    private TimeUnit2 unit = TimeUnit2.AUTOMATIC;

    public CpuCallTreeComparison(String key) {
        super(key);
    }

    public TimeUnit2 getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit2 unit) {
        this.unit = unit;
    }

    @Override
    public UnitFamily getUnitFamily() {
        return unit;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (TimeUnit2) readEnum(element, UNIT_KEY, unit);
    }
}
