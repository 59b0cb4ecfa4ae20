package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.MemoryMetric;
import com.zendeno.model.ConfigNode;

import org.jdom.Element;

/**
 * Settings of a table view of classes, stored in a child element named by the view's tag name.
 * Subclasses add their values to that element in writeExtra and readExtra.
 */
public class ViewSettings extends ConfigNode {
    private static final String PRIMARY_MEASURE_KEY = "primaryMeasure";

    private String tagName;
    /**
     * The measure shown first; instance counts unless another one is chosen.
     */
    private MemoryMetric primaryMeasure = MemoryMetric.COUNT;

    public ViewSettings(String tagName) {
        this.tagName = tagName;
    }

    public MemoryMetric getPrimaryMeasure() {
        return primaryMeasure;
    }

    public void setPrimaryMeasure(MemoryMetric primaryMeasure) {
        this.primaryMeasure = primaryMeasure;
    }

    public void writeXml(Element parent) {
        Element element = new Element(tagName);
        writeExtra(element);
        parent.addContent(element);
    }

    /**
     * Without the child element every value keeps its current value.
     */
    public void readXml(Element parent) {
        Element element = parent.getChild(tagName);
        if (element != null) {
            readExtra(element);
        }
    }

    protected void writeExtra(Element element) {
        writeEnum(element, PRIMARY_MEASURE_KEY, primaryMeasure);
    }

    protected void readExtra(Element element) {
        primaryMeasure = readEnum(element, PRIMARY_MEASURE_KEY, primaryMeasure);
    }
}
