package com.zendeno.session.view;

import com.zendeno.chart.options.MemoryUnit;

import org.jdom2.Element;

/**
 * Settings of a class list view of the heap walker: the size unit.
 */
public class HeapClassesView extends ViewBase {
    private static final String UNIT_KEY = "unit";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;

    public HeapClassesView(String key) {
        super(key);
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
        this.unit = unit;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (MemoryUnit)readEnum(element, UNIT_KEY, unit);
    }
}
