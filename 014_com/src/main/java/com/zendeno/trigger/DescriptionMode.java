/*
 * Two description modes, each pairing the text returned by toString with the lowercase token used
 * when stored as XML; for example, MANUAL shows "Manual description" and is stored as "manual".
 */
package com.zendeno.trigger;

import com.welneria.framework.util.XmlEnum;

public enum DescriptionMode implements XmlEnum {
    AUTOMATIC("Automatic description", "automatic"),
    MANUAL("Manual description", "manual");

    private String text;
    private String xmlValue;

    private DescriptionMode(String text, String xmlValue) {
        this.text = text;
        this.xmlValue = xmlValue;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public String getXMLValue() {
        return xmlValue;
    }

    /**
     * values() builds a new array on each call, so callers may modify it freely.
     */
    public DescriptionMode[] getValues() {
        return values();
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
