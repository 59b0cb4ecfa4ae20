package com.zendeno.view.settings;

import com.zendeno.chart.options.TickMarks;

import org.jdom.Element;

/**
 * Settings of a chart view: the timeline settings and the grid lines of the value axis, stored in a
 * child element of the given name. Subclasses add their values to that element through
 * saveExtraSettings and loadExtraSettings.
 */
public class ChartViewSettings extends TimelineSettings {

    private static final String VALUE_GRIDLINES_KEY = "valueGridlines";

    private String elementName;

    private TickMarks valueGridlines = TickMarks.MAJOR_AND_MINOR;

    public ChartViewSettings(String elementName) {
        this.elementName = elementName;
    }

    public TickMarks getValueGridlines() {
        return valueGridlines;
    }

    public void setValueGridlines(TickMarks valueGridlines) {
        this.valueGridlines = valueGridlines;
    }

    @Override
    public void saveSettings(Element parent) {
        Element element = new Element(elementName);
        super.saveSettings(element);
        writeEnum(element, VALUE_GRIDLINES_KEY, valueGridlines);
        saveExtraSettings(element);
        parent.addContent(element);
    }

    @Override
    public void loadSettings(Element parent) {
        Element child = parent.getChild(elementName);
        if (child != null) {
            super.loadSettings(child);
            valueGridlines = readEnum(child, VALUE_GRIDLINES_KEY, valueGridlines);
            loadExtraSettings(child);
        }
    }

    public void saveExtraSettings(Element element) {
        // for subclasses
    }

    public void loadExtraSettings(Element element) {
        // for subclasses
    }
}
