package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.UnitFamily;

import org.jdom2.Element;

/**
 * Settings of the allocation hot spot comparison view: the hot spot comparison settings with a
 * size unit instead of the time scale.
 */
public class AllocationHotSpotComparison extends HotSpotComparison {
    private static final String UNIT_KEY = "unit";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;

    public AllocationHotSpotComparison(String key) {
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
