/*
 * Writes a node port's configuration name and selection state as attributes of a Graphics element,
 * the form that PortGraphicsReader reads back.
 */
package io.graphml.table;

import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.NodePort;

/**
 * Writer for the port graphics elements.
 */
public class PortGraphicsWriter extends TypeSerializer {

    protected String getTypeName() {
        return "portgraphics";
    }

    protected void writeItem(NodePort object, XmlWriter writer, WriteHelper helper) {
        writer.startElement("Graphics", "http://www.yworks.com/xml/graphml");
        // The configuration attribute is written on every call because the reader throws when it
        // is missing.
        writer.writeAttribute("configuration", object.getConfigurationName());
        writer.writeAttribute("selected", object.isSelected());
        writer.endElement();
    }
}
