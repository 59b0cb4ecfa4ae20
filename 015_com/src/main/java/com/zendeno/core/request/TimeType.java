/*
 * Enumerates the two time measures a view can show, each with an XML value, a numeric id, a label
 * and an HTML description. The XmlEnum methods expose all constants and the XML value, and
 * toString returns the label.
 */
package com.zendeno.core.request;

import com.welneria.framework.enums.DescriptionProvider;
import com.welneria.framework.enums.IdProvider;
import com.welneria.framework.util.XmlEnum;
import com.welneria.framework.enums.XmlEnumType;

@XmlEnumType(name = "TIME_TYPE")
public enum TimeType implements DescriptionProvider, IdProvider, XmlEnum {
    /**
     * The description embeds HTML paragraph tags and a character reference, which appear literally
     * if the text is shown as plain text.
     */
    ELAPSED("elapsed", 1, "Elapsed times", "With this setting, the wall clock time difference between method entry and method exit will be shown."
            + "<p>By default, the thread state selector is set to \"Runnable\" setting, so the other thread states are not included in the displayed times."
            + " To see wall clock times, you have to select the \"All thread states\" setting.</p>"),
    ESTIMATED_CPU("cpu", 2, "Estimated CPU times", "With this setting, the CPU time used between method entry and method exit will be shown."
            + "<p>The system usually supplies CPU times with a 10&#160;ms resolution. This data is used to calculate the estimated CPU times.</p>"
            + "<p>Estimated CPU times are not available when sampling is used.</p>");
    
    private TimeType(String xmlValue, int id, String label, String description) {
        this.xmlValue = xmlValue;
        this.id = id;
        this.label = label;
        this.description = description;
    }
    
    @Override
    public String getDescription() {
        return description;
    }
    
    @Override
    public String getXMLValue() {
        return xmlValue;
    }
    
    public TimeType[] getValues() {
        // values() returns a new array on each call, so a caller may change the result without
        // affecting others.
        return values();
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        return label;
    }
    
    @Override
    public Enum[] getXMLEnums() {
        // Hands every constant, in declaration order, to the XML enum support.
        return getValues();
    }
    
    private final String xmlValue;
    
    private final int id;
    
    private String label;
    
    private String description;
}
