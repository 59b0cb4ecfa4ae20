package com.zendeno.view.settings;

import org.jdom.Element;

/**
 * Timeline settings stored in a child element of the given name.
 */
public class NamedTimelineSettings extends TimelineSettings {

    private String elementName;

    public NamedTimelineSettings(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void saveSettings(Element parent) {
        Element element = new Element(elementName);
        super.saveSettings(element);
        parent.addContent(element);
    }

    @Override
    public void loadSettings(Element parent) {
        Element child = parent.getChild(elementName);
        if (child != null) {
            super.loadSettings(child);
        }
    }
}
