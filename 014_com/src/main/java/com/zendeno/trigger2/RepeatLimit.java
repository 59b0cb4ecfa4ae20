/*
 * The two choices for how often a timer repeats. Each has a display text, returned by toString,
 * and an XML value, returned by getXMLValue; getXMLEnums returns every constant through values().
 */
package com.zendeno.trigger2;

import com.welneria.framework.util.XmlEnum;

public enum RepeatLimit implements XmlEnum {
    UNLIMITED("Unlimited", "unlimited"),
    LIMITED("Limited number of times", "limited");

    private String displayName;
    private String xmlValue;

    RepeatLimit(String pDisplayName, String pXmlValue) {
        displayName = pDisplayName;
        xmlValue = pXmlValue;
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() returns a new array on each call, so callers may change it without affecting the
     * enum.
     */
    public RepeatLimit[] allValues() {
        return values();
    }

    @Override
    public Enum[] getXMLEnums() {
        return allValues();
    }
}
