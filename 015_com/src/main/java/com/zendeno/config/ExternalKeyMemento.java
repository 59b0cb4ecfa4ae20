package com.zendeno.config;

import org.jdom2.Element;

/**
 * Profiling settings stored under an external key so a session can get them back later.
 */
public class ExternalKeyMemento extends ProfilingSettings {
    private static final String EXTERNAL_KEY_TAG = "externalKey";

    /**
     * Starts empty, so a memento without a key element reads as the empty key.
     */
    private String externalKey = "";

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    @Override
    public void writeXml(Element e) {
        super.writeXml(e);
        writeValue(e, EXTERNAL_KEY_TAG, externalKey);
    }

    @Override
    public void readXml(Element e) {
        super.readXml(e);
        externalKey = readValue(e, EXTERNAL_KEY_TAG, externalKey);
    }

}
