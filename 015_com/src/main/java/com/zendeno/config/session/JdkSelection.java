/*
 * Offers two choices for which JDK a session uses, the default one or an override. Each has a
 * label returned by toString and a value stored in XML.
 */
package com.zendeno.config.session;

import com.welneria.framework.util.XmlEnum;

public enum JdkSelection implements XmlEnum {
    /**
     * XML stores "auto" and "override", not these labels.
     */
    DEFAULT("Default JDK", "auto"),
    JDK("Override default JDK with", "override");

    private String label;
    private String xmlValue;

    JdkSelection(String label, String xmlValue) {
        this.label = label;
        this.xmlValue = xmlValue;
    }

    @Override
    public String getXMLValue()
    {
        return xmlValue;
    }

    public JdkSelection[] getAll()
    {
        return values();
    }

    public String toString() {
        return this.label;
    }

    @Override
    public Enum[] getXMLEnums() {
        return getAll();
    }
}
