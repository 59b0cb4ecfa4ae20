/*
 * Extends ProfileConfig with one string setting, externalKey, which starts empty and is stored as
 * an attribute of the element the base class writes. readFrom passes the current value as
 * readAttribute's fallback.
 */
package com.zendeno.session;

import org.jdom2.Element;

public class ExternalKeySetting extends ProfileConfig {
    private static final String EXTERNAL_KEY_ATTR = "externalKey";
    private String externalKey = "";

    public String getExternalKey() {
        return this.externalKey;
    }

    public void setExternalKey(String externalKey2) {
        this.externalKey = externalKey2;
    }

    @Override
    public void writeTo(Element element) {
        super.writeTo(element);
        putAttribute(element, EXTERNAL_KEY_ATTR, this.externalKey);
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        this.externalKey = readAttribute(element, EXTERNAL_KEY_ATTR, this.externalKey);
    }
}
