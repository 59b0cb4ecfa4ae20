/*
 * Reads and writes polyline edge realizers as a PolyLineEdge element in the graphml namespace
 * shown. On top of what the superclass reads and writes, it handles the smoothed flag carried by a
 * BendStyle child. Both read and write run the superclass step first and then cast the realizer to
 * PolyLineEdgeRealizer.
 */
package io.graphml.table;

import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.export.graphml.write.WriteException;
import app.export.graphml.write.WriteHelper;
import app.export.graphml.write.XmlWriter;
import app.layout3.EdgeRealizer;
import app.layout3.PolyLineEdgeRealizer;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Support for PolyLineEdgeRealizer instances in graphml context.
 */
public class PolyLineEdgeSerializer extends Nodes {

    public String getElementName() {
        return "PolyLineEdge";
    }

    public String getNamespace() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getDataClass() {
        return PolyLineEdgeRealizer.class;
    }

    public void read(EdgeRealizer realizer, Node root, ReadHelper helper)
            throws ReadException {
        super.read(realizer, root, helper);

        // The cast throws ClassCastException if a realizer of any other type reaches this method.
        PolyLineEdgeRealizer polyline = (PolyLineEdgeRealizer) realizer;
        NodeList children = root.getChildNodes();
        if (children != null) {
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // Only element children named BendStyle are looked at, and text or other
                    // elements are skipped; if several BendStyle elements carry a smoothed
                    // attribute, the last one wins.
                    if ("BendStyle".equals(child.getLocalName())) {
                        Node smoothed = child.getAttributes().getNamedItem("smoothed");
                        if (smoothed != null) {
                            // Boolean.valueOf gives true only for "true" in any letter case, so
                            // "yes" or "1" read as false; a missing attribute leaves the flag
                            // unchanged.
                            polyline.setSmoothed(Boolean.valueOf(smoothed.getNodeValue()).booleanValue());
                        }
                    }
                }
            }
        }
    }

    public void write(EdgeRealizer source, XmlWriter writer, WriteHelper helper) throws WriteException {
        super.write(source, writer, helper);

        PolyLineEdgeRealizer realizer = (PolyLineEdgeRealizer) source;
        // BendStyle is written on every call, so the read loop above finds it when the file is
        // read back.
        writer.startElement("BendStyle", "http://www.yworks.com/xml/graphml")
                .writeAttribute("smoothed", realizer.isSmoothed())
            .endElement();
    }

}
