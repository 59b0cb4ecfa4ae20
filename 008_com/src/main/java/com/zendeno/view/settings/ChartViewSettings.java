package com.zendeno.view.settings;

import com.zendeno.chart.options.TickMarks;

import org.jdom.Element;

/**
 * Settings of a chart view: the timeline settings and the grid lines of the value axis, stored in a
 * child element of the given name.
 */
public class ChartViewSettings extends NamedTimelineSettings {

    private static final String VALUE_GRIDLINES_KEY = "valueGridlines";

    private TickMarks valueGridlines = TickMarks.MAJOR_AND_MINOR;

    public ChartViewSettings(String elementName) {
        super(elementName);
    }

    public TickMarks getValueGridlines() {
        return valueGridlines;
    }

    public void setValueGridlines(TickMarks valueGridlines) {
        this.valueGridlines = valueGridlines;
    }

    @Override
    public void saveExtraSettings(Element element) {
        writeEnum(element, VALUE_GRIDLINES_KEY, valueGridlines);
    }

    @Override
    public void loadExtraSettings(Element element) {
        valueGridlines = readEnum(element, VALUE_GRIDLINES_KEY, valueGridlines);
    }
}
