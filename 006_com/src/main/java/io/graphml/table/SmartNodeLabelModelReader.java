/*
 * Turns SmartNodeLabelModel and SmartNodeLabelModelParameter elements of the graphml namespace
 * shown into model and parameter objects and stores them as the read context's value. Each numeric
 * attribute is parsed as a double. A missing or unparsable attribute falls back to a default, so
 * bad numbers never make reading fail. Nodes with any other name or namespace leave the context
 * value untouched.
 */
package io.graphml.table;

import app.export.graphml.read.ElementReader;
import app.export.graphml.read.ReadContext;
import app.export.graphml.read.ReadException;
import app.export.graphml.read.ReadHelper;
import app.layout3.SmartNodeLabelModel;
import app.layout3.SmartNodeLabelModelParameter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reader for the SmartNodeLabelModel and its parameter.
 */
public class SmartNodeLabelModelReader implements ElementReader {

    public void read(ReadContext context) throws ReadException {
        Node node = context.getNode();
        // Text nodes and elements from other namespaces drop through without setting a value.
        if (node.getNodeType() == Node.ELEMENT_NODE 
                && "http://www.yworks.com/xml/graphml".equals(node.getNamespaceURI())) {
            String name = node.getLocalName();
            if ("SmartNodeLabelModel".equals(name)) {
                context.setValue(parseModel(node, context.getHelper()));
                // Returning here means that a matched model never reaches the parameter check.
                return;
            }
            
            if ("SmartNodeLabelModelParameter".equals(name)) {
                context.setValue(parseParameter(node, context.getHelper()));
            }
        } 
    }

    /**
     * Creates a SmartNodeLabelModelParameter from the given xml representation.
     * @param node The root node. 
     * @param helper The helper to access other information.
     */
    protected Object parseParameter(Node node, ReadHelper helper) {
        NamedNodeMap attributes = node.getAttributes();
        
        Node x = attributes.getNamedItem("nodeRatioX");
        // Every attribute below follows the same pattern: start at its default, overwrite it with
        // the parsed value if the attribute exists, and restore the default on
        // NumberFormatException; for example, nodeRatioX="abc" gives 0.0.
        double nodeRatioX = 0.0d;
        if (x != null) {
            try {
                // Double.parseDouble also accepts forms such as "1e3", "NaN" or "Infinity" and
                // ignores surrounding whitespace, so those values pass through as parsed.
                nodeRatioX = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                nodeRatioX = 0;
            }
        }
        
        x = attributes.getNamedItem("nodeRatioY");
        double nodeRatioY = 0.0d;
        if (x != null) {
            try {
                nodeRatioY = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                nodeRatioY = 0;
            }
        }
        
        x = attributes.getNamedItem("labelRatioX");
        double labelRatioX = 0.0d;
        if (x != null) {
            try {
                labelRatioX = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                labelRatioX = 0;
            }
        }
        
        x = attributes.getNamedItem("labelRatioY");
        double labelRatioY = 0.0d;
        if (x != null) {
            try {
                labelRatioY = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                labelRatioY = 0;
            }
        }
        
        x = attributes.getNamedItem("offsetX");
        double offsetX = 0.0d;
        if (x != null) {
            try {
                offsetX = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                offsetX = 0;
            }
        }
        
        x = attributes.getNamedItem("offsetY");
        double offsetY = 0.0d;
        if (x != null) {
            try {
                offsetY = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                offsetY = 0;
            }
        }
        
        x = attributes.getNamedItem("upX");
        double upX = 0.0d;
        if (x != null) {
            try {
                upX = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                upX = 0;
            }
        }
        
        x = attributes.getNamedItem("upY");
        // Only upY defaults to -1 rather than 0, so a parameter with neither up attribute gets the
        // up vector (0, -1).
        double upY = -1.0d;
        if (x != null) {
            try {
                upY = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                upY = -1;
            }
        }
        
        // The eight values go to the constructor in this order; an element with no attributes
        // yields all zeros except upY, which stays -1.
        return new SmartNodeLabelModelParameter(nodeRatioX, nodeRatioY, 
                labelRatioX, labelRatioY, offsetX, offsetY, upX, upY);
    }
    
    /**
     * Creates a SmartNodeLabelModel from the given xml representation.
     * @param node The root node.
     * @param helper The helper to access other information.
     */
    protected Object parseModel(Node node, ReadHelper helper) {
        NamedNodeMap attributes = node.getAttributes();
        Node x = attributes.getNamedItem("distance");
        // A missing or unparsable distance produces a model with distance 0.
        double distance = 0.0d;
        if (x != null) {
            try {
                distance = Double.parseDouble(x.getNodeValue());
            } catch (NumberFormatException ex) {
                distance = 0;
            }
        }
        return new SmartNodeLabelModel(distance);
    }
}
