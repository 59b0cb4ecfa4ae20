/*
 * Time units for trigger settings. Each constant has a display label returned by toString and a
 * short suffix that is its stored XML value.
 */
package com.zendeno.trigger;

import com.welneria.framework.util.XmlEnum;

public enum TriggerTimeUnit implements XmlEnum {
    SECONDS("seconds", "s"),
    MINUTES("minutes", "m"),
    HOURS("hours", "h");

    private String label;
    private String suffix;

    TriggerTimeUnit(String label, String suffix) {
        this.label = label;
        this.suffix = suffix;
    }

    @Override
    public String getXMLValue() {
        // The suffix ("s", "m" or "h") is what gets written to and read from XML, not the label or
        // the constant name.
        return suffix;
    }

    public TriggerTimeUnit[] getValues() {
        return values();
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
