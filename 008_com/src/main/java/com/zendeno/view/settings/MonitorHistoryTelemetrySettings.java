/*
 * Nests the TimelineSettings keys in a monitorHistoryTelemetry child element.
 */
package com.zendeno.view.settings;

import org.jdom.Element;

public class MonitorHistoryTelemetrySettings extends TimelineSettings {

    private static final String ELEMENT_NAME = "monitorHistoryTelemetry";

    @Override
    public void writeXml(Element element) {
        Element child = new Element(ELEMENT_NAME);
        // TimelineSettings writes into whatever element it receives, so passing the child puts its
        // keys there.
        super.writeXml(child);
        element.addContent(child);
    }

    @Override
    public void readXml(Element element) {
        Element child = element.getChild(ELEMENT_NAME);
        if (child != null) {
            super.readXml(child);
        }
    }
}
