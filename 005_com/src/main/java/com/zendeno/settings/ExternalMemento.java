/*
 * Holds profile settings tagged with an external key, which ConfigManager uses to find and replace
 * stored snapshots. The key is written as one extra attribute after the inherited ones.
 */
package com.zendeno.settings;

import org.jdom2.Element;

public class ExternalMemento extends ProfileSettings {
    private static final String EXTERNAL_KEY_NAME = "externalKey";

    /**
     * Starts empty until setExternalKey or readSettings sets it.
     */
    private String externalKey = "";

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeAttribute(element, EXTERNAL_KEY_NAME, externalKey);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        externalKey = readString(element, EXTERNAL_KEY_NAME, externalKey);
    }
}
