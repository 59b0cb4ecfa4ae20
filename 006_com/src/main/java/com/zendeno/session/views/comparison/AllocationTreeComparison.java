package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.UnitFamily;

import org.jdom2.Element;

/**
 * Settings of the allocation call tree comparison view: the comparison tree settings with a size unit.
 */
public class AllocationTreeComparison extends ComparisonTree {
    private static final String UNIT_KEY = "unit";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;

    public AllocationTreeComparison(String key) {
        super(key);
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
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
        unit = (MemoryUnit) readEnum(element, UNIT_KEY, unit);
    }
}
