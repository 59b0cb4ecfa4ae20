package com.zendeno.frontend.calltree.legend;

import java.util.Map;

/**
 * A tree node that is written to the XML export (TreeExporter) and to saved selection steps as an
 * element of its own, with its attributes.
 */
public interface AttributeProvider {

    /**
     * Name of the XML element written for this node.
     */
    String getElementName();

    /**
     * Adds the node's attributes in the order they are written.
     */
    void addAttributes(Map<String, String> attributes);

    /**
     * Whether the element carries a leaf="true|false" attribute.
     */
    boolean hasLeafAttribute();
}
