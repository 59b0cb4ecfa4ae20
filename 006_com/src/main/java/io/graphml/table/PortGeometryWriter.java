/*
 * Writes a node port's locator as a Geometry element under the type name portgeometry, leaving the
 * locator's own markup to whatever the helper uses for that object.
 */
package io.graphml.table;

import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.NodePort;

/**
 * Writes the port geometry information.
 */
public class PortGeometryWriter extends TypeSerializer {

    protected String getTypeName() {
        return "portgeometry";
    }
    

    protected void writeItem(NodePort object, XmlWriter writer, WriteHelper helper) throws WriteException {
        writer.startElement("Geometry", "http://www.yworks.com/xml/graphml");
        // The locator is written as a nested object; PortGeometryReader keeps a read value only if
        // it is a PortLabelProviderFactory.
        helper.writeObject(object.getLocator());
        writer.endElement();  
    }
}
