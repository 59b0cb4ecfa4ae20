/*
 * Persists a primary measure and a size scale under a child element whose name comes from the
 * constructor. Subclasses add keys to the same child through saveExtraSettings and
 * loadExtraSettings. Unlike in HeapViewSettings, the primary measure here is stored and settable,
 * and it starts at COUNT.
 */
package com.zendeno.view.settings;

import com.zendeno.chart.options.SizeMetric;
import com.zendeno.chart.options.MemoryUnit;

import org.jdom.Element;

/**
 * Settings class that stores the settings of views that can display multiple measures.
 */
public class MeasureViewSettings extends ViewPanel implements SizeScalable, PointList {

    private static final String PRIMARY_MEASURE_KEY = "primaryMeasure";

    private static final String SIZE_SCALE_KEY = "sizeScale";

    /**
     * Chosen per instance, so several views can share this class while writing to distinct
     * children.
     */
    private String elementName;
    private SizeMetric primaryMeasure = SizeMetric.COUNT;
    private MemoryUnit sizeScale = MemoryUnit.AUTOMATIC;

    public MeasureViewSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public SizeMetric getPrimaryMeasure() {
        return primaryMeasure;
    }

    public void setPrimaryMeasure(SizeMetric primaryMeasure) {
        this.primaryMeasure = primaryMeasure;
    }

    @Override
    public MemoryUnit getSizeScale() {
        return sizeScale;
    }

    public void setSizeScale(MemoryUnit sizeScale) {
        this.sizeScale = sizeScale;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = new Element(this.elementName);
        writeEnum(element, PRIMARY_MEASURE_KEY, primaryMeasure);
        writeEnum(element, SIZE_SCALE_KEY, sizeScale);
        // Called after the base keys, inside the child; readXml calls loadExtraSettings at the
        // same point.
        saveExtraSettings(element);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element child = parent.getChild(this.elementName);
        // When the child is absent, nothing is read and the hook is skipped.
        if (child != null) {
            primaryMeasure = readEnum(child, PRIMARY_MEASURE_KEY, primaryMeasure);
            sizeScale = readEnum(child, SIZE_SCALE_KEY, sizeScale);
            loadExtraSettings(child);
        }
    }

    protected void saveExtraSettings(Element element) {
        // for subclasses
    }

    protected void loadExtraSettings(Element element) {
        // for subclasses
    }
}
