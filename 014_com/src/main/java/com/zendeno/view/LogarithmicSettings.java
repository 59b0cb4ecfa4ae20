/*
 * Adds a logarithmic-values flag, on by default, to the chart options and persists it inside the
 * chart's element through the extra hooks.
 */
package com.zendeno.view;

import org.jdom2.Element;

public class LogarithmicSettings extends ChartSettings {

    private boolean logarithmicValues = true;
    private static final String LOGARITHMIC_VALUES_TAG = "logarithmicValues";

    public LogarithmicSettings(String elementName) {
        super(elementName);
    }

    public boolean isLogarithmicValues() {
        return logarithmicValues;
    }

    public void setLogarithmicValues(boolean logarithmicValues) {
        this.logarithmicValues = logarithmicValues;
    }

    @Override
    public void writeExtra(Element element) {
        writeValue(element, LOGARITHMIC_VALUES_TAG, logarithmicValues);
    }

    @Override
    public void readExtra(Element element) {
        logarithmicValues = readValue(element, LOGARITHMIC_VALUES_TAG, logarithmicValues);
    }
}
