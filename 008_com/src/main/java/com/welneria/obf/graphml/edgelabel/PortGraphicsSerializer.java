/*
 * Writes a port's graphics as a single Graphics element in a fixed namespace, holding the port's
 * configuration name and selected flag as attributes.
 */
package com.welneria.obf.graphml.edgelabel;

import com.welneria.obf.B.H.B.output.WriteContext;
import com.welneria.obf.B.H.B.output.XmlWriter;
import com.welneria.obf.B.I.NodePort;

/**
 * Serializer for the graphics of NodePort objects.
 */
public class PortGraphicsSerializer extends UserDataCodecBase {

  protected String getPrefix() {
    return "portgraphics";
  }
    
  protected void writeGraphics(NodePort port, XmlWriter xmlWriter, WriteContext context) {
    xmlWriter.startElement("Graphics", "http://www.yworks.com/xml/graphml");
    xmlWriter.writeAttribute("configuration", port.getConfigurationName());
    xmlWriter.writeBooleanAttribute("selected", port.isSelected());
    // Closes the Graphics element started above so the output stays well formed.
    xmlWriter.endElement();
  }
}
