/*
 * Reads the portgraphics data of a node port. The required configuration attribute names the
 * port's configuration, and the optional selected attribute sets its selection state. Names that
 * the port rejects with IllegalArgumentException are passed to a PortGraphicsConfigurator looked
 * up through the helper.
 */
package io.graphml.table;

import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.layout3.NodePort;

import org.w3c.dom.Node;

/**
 * Reader for the port graphics.
 */
public class PortGraphicsReader extends TypedElementHandler {

    public String getTypeName() {
        return "portgraphics";
    }

    public void parseElement(NodePort element, Node node, ReadHelper helper) throws ReadException {
        Node item = node.getAttributes().getNamedItem("configuration");
        // Without a configuration attribute, reading fails before the port is changed.
        if (item == null) {
            throw new ReadException("Missing attribute configuration for element Graphics.");
        }
        
        try {
            element.setConfiguration(item.getNodeValue());
        } catch (IllegalArgumentException ex) {
            // unknown configuration names are delegated to a registered configurator
            PortGraphicsConfigurator alternative = (PortGraphicsConfigurator)
                helper.getInstance(PortGraphicsConfigurator.class);
            if (alternative == null) {
                // The rejected name goes into the message, and the original exception is kept as
                // the cause.
                throw new ReadException("Unknown configuration "
                        + item.getNodeValue(), ex);
            }
            alternative.read(element, node, helper);
        }
        
        // Selection is applied after both the direct and the delegated path; any value other than
        // "true" in any letter case gives false.
        Node selected = node.getAttributes().getNamedItem("selected");
        if (selected != null) {
            element.setSelected(Boolean.valueOf(selected.getNodeValue()).booleanValue());
        }
    }
}
