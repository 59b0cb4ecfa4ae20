/*
 * Stores a full copy of session settings tagged with an external key, which ConfigManager uses to
 * store and restore a session's settings per key.
 */
package com.zendeno.config;

import org.jdom2.Element;

public class ExternalKeyMemento extends ProfilingSettings {
    private static final String EXTERNAL_KEY_TAG = "externalKey";

    private String externalKey = "";

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    @Override
    public void writeSettings(Element e) {
        super.writeSettings(e);
        // The key is written after the inherited settings under externalKey; it starts as an empty
        // string.
        writeAttribute(e, EXTERNAL_KEY_TAG, externalKey);
    }

    @Override
    public void readSettings(Element e) {
        super.readSettings(e);
        externalKey = readString(e, EXTERNAL_KEY_TAG, externalKey);
    }

}
