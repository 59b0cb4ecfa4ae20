package com.zendeno.session.views.comparison;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.UnitFamily;

import org.jdom2.Element;

/**
 * Settings of the allocation call tree comparison view: the comparison tree settings with a size unit.
 */
public class AllocationTreeComparison extends ComparisonTree {
    private static final String UNIT_KEY = "unit";
    private static final String CUMULATE_KEY = "cumulateAllocations";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;
    private boolean cumulateAllocations = false;

    public AllocationTreeComparison(String key) {
        super(key);
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
        this.unit = unit;
    }

    /**
     * Whether the allocations of a node include those of its children.
     */
    public boolean isCumulateAllocations() {
        return cumulateAllocations;
    }

    public void setCumulateAllocations(boolean cumulateAllocations) {
        this.cumulateAllocations = cumulateAllocations;
    }

    @Override
    public UnitFamily getUnitFamily() {
        return unit;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
        writeAttribute(element, CUMULATE_KEY, cumulateAllocations);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (MemoryUnit) readEnum(element, UNIT_KEY, unit);
        cumulateAllocations = readAttribute(element, CUMULATE_KEY, cumulateAllocations);
    }
}
