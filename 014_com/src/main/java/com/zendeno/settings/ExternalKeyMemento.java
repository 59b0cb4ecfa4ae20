/*
 * Profile settings snapshot tagged with an external key. It writes the key as an extra
 * "externalKey" value after the inherited settings and reads it back the same way, passing the
 * current key as the fallback.
 */
package com.zendeno.settings;

import org.jdom2.Element;

public class ExternalKeyMemento extends ProfileSettings {
    public String getExternalKey() {
        return this.externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        this.writeValue(element, "externalKey", this.externalKey);
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        this.externalKey = this.readValue(element, "externalKey", this.externalKey);
    }

    private static final String EXTERNAL_KEY_ELEMENT = "externalKey";
    private String externalKey = "";
}
