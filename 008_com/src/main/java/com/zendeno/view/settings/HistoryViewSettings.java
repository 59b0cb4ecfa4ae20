package com.zendeno.view.settings;

import org.jdom.Element;

/**
 * Settings of a history view, stored in a child element of the given name. Subclasses add their
 * values to that element through saveExtraSettings and loadExtraSettings.
 */
public class HistoryViewSettings extends ViewPanel {

    private String elementName;

    public HistoryViewSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = new Element(elementName);
        saveExtraSettings(element);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element child = parent.getChild(elementName);
        if (child != null) {
            loadExtraSettings(child);
        }
    }

    protected void saveExtraSettings(Element element) {
        // for subclasses
    }

    protected void loadExtraSettings(Element element) {
        // for subclasses
    }
}
