package com.zendeno.session.view;

import com.zendeno.session.SessionConfigBase;

import org.jdom2.Element;

/**
 * Base of the view settings a profile configuration holds. Each view stores its settings as the
 * attributes of one child element named by its key, so several views can share one parent
 * element ("viewSettings").
 */
public class ViewBase extends SessionConfigBase {
    private final String key;

    public ViewBase() {
        this("snapshotView");
    }

    protected ViewBase(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Adds one child element named by the key to the parent.
     */
    @Override
    public void writeTo(Element parent) {
        Element element = new Element(key);
        writeSettings(element);
        parent.addContent(element);
    }

    /**
     * Without a child element of this key all settings keep their current values.
     */
    @Override
    public void readFrom(Element parent) {
        Element element = parent.getChild(key);
        if (element != null)
            readSettings(element);
    }

    @Override
    public void writeSettings(Element element) {
    }

    @Override
    public void readSettings(Element element) {
    }
}
