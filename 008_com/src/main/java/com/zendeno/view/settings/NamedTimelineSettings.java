package com.zendeno.view.settings;

import org.jdom.Element;

/**
 * Timeline settings stored in a child element of the given name. Subclasses add their values to
 * that element through saveExtraSettings and loadExtraSettings.
 */
public class NamedTimelineSettings extends TimelineSettings {

    private String elementName;

    public NamedTimelineSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = new Element(elementName);
        super.writeXml(element);
        saveExtraSettings(element);
        parent.addContent(element);
    }

    @Override
    public void readXml(Element parent) {
        Element child = parent.getChild(elementName);
        if (child != null) {
            super.readXml(child);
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
