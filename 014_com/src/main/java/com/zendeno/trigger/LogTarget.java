/*
 * Three output destinations, each pairing display text with an XML token; for example, FILE shows
 * "Print to file" and is stored as "file".
 */
package com.zendeno.trigger;

import com.welneria.framework.util.XmlEnum;

public enum LogTarget implements XmlEnum {
    STDOUT("Print to stdout", "stdout"), STDERR("Print to stderr", "stderr"), FILE("Print to file", "file");

    private String text;
    private String xmlValue;

    private LogTarget(String text, String xmlValue) {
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
     * values() returns a fresh array on each call, which getXMLEnums hands on unchanged.
     */
    public LogTarget[] getValues() {
        return values();
    }

    @Override
    public Enum[] getXMLEnums() {
        return getValues();
    }
}
