package io.graphml.table;

import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.layout3.NodePort;
import app.layout3.PortLabelProviderFactory;

import org.w3c.dom.Node;

/**
 * Reads the port geometry of the given node port.
 */
public class PortGeometryReader extends TypedElementHandler {

    /**
     * Answers the type name "portgeometry".
     */
    public String getTypeName() {
        // Must equal the type name used by PortGeometryWriter so written geometry is found again
        // on read.
        return "portgeometry";
    }

    /**
     * Parses the given geometry data node.
     * @param element The port instance 
     * @param node The geometry data node
     * @param helper The read helper
     */
    public void parseElement(NodePort element, Node node, 
            ReadHelper helper) throws ReadException {
        Object result = helper.readObject(node);
        // Results of other types are ignored and the port keeps its current locator.
        if (result instanceof PortLabelProviderFactory) {
            element.setLocator((PortLabelProviderFactory) result);
        }
    }

}
