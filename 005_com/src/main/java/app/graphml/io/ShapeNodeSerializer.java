/*
 * Writes and reads the shape-specific parts of a node realizer as ShapeNode elements, adding shape
 * type, drop shadow and border style to what NodeRealizerSerializer handles. writeContent calls
 * the superclass first, then appends a Shape element and, when the node has a drop shadow, a
 * DropShadow element. parseNode also lets the superclass parse first, then walks the child
 * elements and applies whichever Shape, BorderStyle and DropShadow attributes are present. Nodes
 * passed in are cast to io, so any other realizer type fails with ClassCastException.
 */
package app.graphml.io;

import app.canvas.gt;
import app.canvas.io;
import graphml.io.input.CreationContext;
import graphml.io.input.GraphMLParseException;
import graphml.io.output.GraphMLWriteException;
import graphml.io.output.GraphMLWriter;
import graphml.io.output.WriteContext;
import graphml.util.Item;
import graphml.util.ShapeTypes;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Serializes node realizers of the ShapeNode class.
 */
public class ShapeNodeSerializer extends NodeRealizerSerializer {

    /**
     * Cached by getRealizedClass on first use and shared by all instances, and a missing class
     * surfaces as NoClassDefFoundError.
     */
    static Class shapeClass;

    public String getRealizerName() {
        return "ShapeNode";
    }

    public String getNamespace() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getRealizedClass() {
        return shapeClass == null ? (shapeClass = loadClass("c.j.io"))
                : shapeClass;
    }

    public void writeContent(final gt node, final GraphMLWriter out,
            final WriteContext context)
            throws GraphMLWriteException {

        super.writeContent(node, out, context);
        final io sn = (io) node;
        try {
            // write shape type
            out.startElement("Shape", "http://www.yworks.com/xml/graphml")
                    .writeKeyValue("type", shapeTypeName(sn, context))
                    .endElement();

            // write drop shadow
            if (sn.hasDropShadow()) {
                // The offsets are written as long attributes and the color through
                // SerializationUtils, and then the element is closed. parseNode reads the offsets
                // back as bytes, so only values from -128 to 127 can be read again.
                out.startElement("DropShadow",
                        "http://www.yworks.com/xml/graphml")
                        .writeLongAttribute("offsetX", sn.getShadowOffsetX())
                        .writeLongAttribute("offsetY", sn.getShadowOffsetY());
                SerializationUtils.writeColor(out, "color",
                        sn.getShadowColor());
                out.endElement();
            }

        } catch (GraphMLWriteException ex) {
            throw ex;
        }
    }

    /**
     * A raised border goes through the superclass writer unchanged. Otherwise the writer is
     * wrapped in BorderStyleFilter, which adds raised=false on the first startElement or
     * writeNamedAttribute call it sees, so the output marks the border as not raised.
     */
    protected void writeBorderStyle(gt node,
            GraphMLWriter out) {
        if (((io) node).isRaisedBorder()) {
            super.writeBorderStyle(node, out);
            if (!NodeRealizerSerializer.stopFlag) {
                return;
            }
        }
        super.writeBorderStyle(node, new BorderStyleFilter(out));
    }

    /**
     * parseShape does the reverse lookup when reading, so the two mappings must agree for a shape
     * type to survive a round trip.
     */
    protected String shapeTypeName(final io node, WriteContext context) {
        return Item.shapeName(node.getShapeType());
    }

    public void parseNode(final gt node, final Node xml,
            final CreationContext context)
            throws GraphMLParseException {
        final io sn = (io) node;

        super.parseNode(sn, xml, context);

        // read and set node shape, border style and drop shadow
        Node shapeNode;
        // Only element children are examined and unknown tag names are ignored. Each attribute is
        // applied only when present, so a missing one leaves the node's current value in place.
        Node child = xml.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                final String tagName = child.getLocalName();

                if ("Shape".equals(tagName)) {
                    shapeNode = child.getAttributes().getNamedItem("type");
                    try {
                        if (shapeNode != null) {
                            sn.setShapeType(parseShape(shapeNode
                                    .getNodeValue(), context));
                        }
                    } catch (GraphMLParseException ex) {
                        throw ex;
                    }
                } else if ("BorderStyle".equals(tagName)) {
                    shapeNode = child.getAttributes().getNamedItem("raised");
                    try {
                        if (shapeNode != null) {
                            // Any value other than false, ignoring case, counts as raised, so
                            // raised="yes" or raised="1" both give true.
                            final boolean raised = !"false".equalsIgnoreCase(
                                    shapeNode.getNodeValue());
                            sn.setRaisedBorder(raised);
                        }
                    } catch (GraphMLParseException ex) {
                        throw ex;
                    }
                } else if ("DropShadow".equals(tagName)) {
                    final NamedNodeMap attrs = child.getAttributes();
                    shapeNode = attrs.getNamedItem("offsetX");
                    try {
                        if (shapeNode != null) {
                            // Byte.parseByte throws NumberFormatException for text that is not a
                            // number or is out of range, such as 200. That is not a
                            // GraphMLParseException, so it passes out of this method unchanged.
                            sn.setShadowOffsetX(Byte.parseByte(shapeNode.getNodeValue()));
                        }
                    } catch (GraphMLParseException ex) {
                        throw ex;
                    }
                    shapeNode = attrs.getNamedItem("offsetY");
                    try {
                        if (shapeNode != null) {
                            sn.setShadowOffsetY(Byte.parseByte(shapeNode.getNodeValue()));
                        }
                    } catch (GraphMLParseException ex) {
                        throw ex;
                    }
                    shapeNode = attrs.getNamedItem("color");
                    try {
                        if (shapeNode != null) {
                            sn.setShadowColor(SerializationUtils.parseColor(shapeNode.getNodeValue()));
                        }
                    } catch (GraphMLParseException ex) {
                        throw ex;
                    }
                }
            }
            child = child.getNextSibling();
            // When stopFlag is set, the loop ends after the first child, whether or not that child
            // is an element.
            if (NodeRealizerSerializer.stopFlag) break;
        }
    }

    /**
     * Resolves the name with ShapeTypes.fromName alone, whatever the context holds.
     */
    protected byte parseShape(String value, CreationContext context) {
        return ShapeTypes.fromName(value);
    }

    static Class loadClass(String clName) {
        try {
            return Class.forName(clName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Adds raised="false" to the first element that is written.
     */
    private static final class BorderStyleFilter extends ForwardingWriter {

        private boolean first = true;

        BorderStyleFilter(GraphMLWriter out) {
            super(out);
        }

        /**
         * Only the first recorded call adds raised=false. It is written straight to the delegate,
         * so it is not itself recorded, and later elements pass through unchanged. Because
         * startElement records after opening, the key-value pair lands inside that first element.
         */
        void recordAttribute(String ns, String name, String value) {
            if (first) {
                first = false;
                delegate.writeKeyValue("raised", "false");
            }
        }
    }
}
