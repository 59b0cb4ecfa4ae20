package com.zendeno.session.view;

import com.zendeno.chart.options.MemoryUnit;
import com.zendeno.chart.options.SizeMetric;
import com.zendeno.view.settings.PointList;
import com.zendeno.view.settings.SizeScalable;

import org.jdom2.Element;

/**
 * Settings of a class list view of the heap walker: the size unit and the primary measure.
 */
public class HeapClassesView extends ViewBase implements SizeScalable, PointList {
    private static final String UNIT_KEY = "unit";
    private static final String SIZE_METRIC_KEY = "sizeMetric";

    private MemoryUnit unit = MemoryUnit.AUTOMATIC;
    private SizeMetric sizeMetric = SizeMetric.COUNT;

    public HeapClassesView(String key) {
        super(key);
    }

    public MemoryUnit getUnit() {
        return unit;
    }

    public void setUnit(MemoryUnit unit) {
        this.unit = unit;
    }

    public SizeMetric getSizeMetric() {
        return sizeMetric;
    }

    public void setSizeMetric(SizeMetric sizeMetric) {
        this.sizeMetric = sizeMetric;
    }

    /**
     * The size scale of the class tables is the unit (CountOrSizeModel reads it).
     */
    @Override
    public MemoryUnit getSizeScale() {
        return unit;
    }

    /**
     * The measure of the first value column, the same as getSizeMetric.
     */
    @Override
    public SizeMetric getPrimaryMeasure() {
        return sizeMetric;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, UNIT_KEY, unit);
        writeEnum(element, SIZE_METRIC_KEY, sizeMetric);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        unit = (MemoryUnit)readEnum(element, UNIT_KEY, unit);
        sizeMetric = (SizeMetric)readEnum(element, SIZE_METRIC_KEY, sizeMetric);
    }
}
