/*
 * Persists one on/off flag for a HelpTopic as a boolean attribute named by the topic's key, on
 * whatever element the caller passes; the flag starts enabled.
 */
package com.zendeno.settings;

import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

/**
 * A single message setting, either enabled or disabled.
 */
public class MessageSetting extends SessionConfigBase {

    private HelpTopic message;
    private boolean enabled = true;

    public MessageSetting(HelpTopic message) {
        this.message = message;
    }

    public HelpTopic getMessage() {
        return message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void readFrom(Element element) {
        // A missing attribute keeps the current value, which is true for a fresh instance.
        enabled = readAttribute(element, message.getKey(), enabled);
    }

    @Override
    public void writeTo(Element element) {
        writeAttribute(element, message.getKey(), enabled);
    }

    @Override
    public String toString() {
        return message.getDescription();
    }

}
