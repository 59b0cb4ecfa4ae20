/*
 * Serializes the open/closed state of group node realizers. Writing adds, after the base class's
 * output, a State element with autoResize, closed and closed-size attributes, followed by Insets
 * and BorderInsets elements. Reading walks the element's children and applies those same values
 * back. The realized class is loaded by name on first request and cached in a static field. Both
 * directions cast the realizer to f, so any other realizer type fails with a ClassCastException.
 */
package app.graphml.io;

import c.e.b.b.CreationContext;
import c.e.b.b.GraphMLParseException;
import c.e.b.output.GraphMLWriteException;
import c.e.b.output.GraphMLWriter;
import c.e.b.output.WriteContext;
import app.canvas.Settings;
import view.hierarchy.f;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes the current state of the GenericGroupNodeRealizers
 */
public class GenericGroupNodeSerializer extends n {

    public String getRealizerName() {
        return "GenericGroupNode";
    }

    public Class getRealizedClass() {
        // Loads the class on the first call and reuses the cached value on later calls.
        return groupNodeClass == null ? (groupNodeClass = loadGroupClass("c.j.a.f")) : groupNodeClass;
    }

    /**
     * Writes the state of the nodeRealizer.
     */
    public void writeContent(final Settings nodeRealizer, final GraphMLWriter graphMLWriter, final WriteContext writeContext) throws GraphMLWriteException {
        super.writeContent(nodeRealizer, graphMLWriter, writeContext);
        final f groupNodeRealizer = (f) nodeRealizer;
        graphMLWriter.writeStartElement("State", "http://www.yworks.com/xml/graphml").writeBooleanAttribute("autoResize", groupNodeRealizer.isAutoResize()).writeBooleanAttribute("closed", groupNodeRealizer.isClosed());
        // a closed node writes its current size; otherwise the stored closed size is written
        boolean writeStoredSize = true;
        // A closed node writes its current height and width under the closed-size attribute names,
        // and the stored closed size is then skipped unless the shared stopAfterFirst flag is set;
        // an open node with a stored closed size of 40 wide by 80 high writes closedHeight=80 and
        // closedWidth=40.
        if (groupNodeRealizer.isClosed()) {
            graphMLWriter.writeDoubleAttribute("closedHeight", groupNodeRealizer.getHeight()).writeDoubleAttribute("closedWidth", groupNodeRealizer.getWidth());
            writeStoredSize = NodeRealizerSerializer.stopAfterFirst;
        }
        if (writeStoredSize) {
            graphMLWriter.writeDoubleAttribute("closedHeight", groupNodeRealizer.getClosedHeight()).writeDoubleAttribute("closedWidth", groupNodeRealizer.getClosedWidth());
        }
        graphMLWriter.writeEndElement();
        // Insets are written after State has been ended, so they become siblings of State rather
        // than its children.
        SerializationUtils.writeInsets(graphMLWriter, "Insets", groupNodeRealizer.getInsets());
        SerializationUtils.writeInsets(graphMLWriter, "BorderInsets", groupNodeRealizer.getBorderInsets());
    }

    /**
     * Read the state of the GenericGroupNodeRealizer and update this Realizer.
     */
    public void parseRealizer(final Settings nodeRealizer, final Node node, final CreationContext creationContext) throws GraphMLParseException {
        // The flag is read once so the whole loop sees a single value; when it is set, only the
        // first child is examined.
        final boolean stopAfterFirst = NodeRealizerSerializer.stopAfterFirst;
        super.parseRealizer(nodeRealizer, node, creationContext);
        final f groupNodeRealizer = (f) nodeRealizer;
        final NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); ++i) {
            final Node nodeToRead = childNodes.item(i);
            nodeToRead.getAttributes();
            // Node type 1 is an element node, so text, comments and elements from other namespaces
            // are passed over.
            if (nodeToRead.getNodeType() == 1 && "http://www.yworks.com/xml/graphml".equals(nodeToRead.getNamespaceURI())) {
                final String localName = nodeToRead.getLocalName();
                if ("State".equals(localName)) {
                    final NamedNodeMap attributes = nodeToRead.getAttributes();
                    final Node autoResize = attributes.getNamedItem("autoResize");
                    if (autoResize != null) {
                        // Boolean.valueOf yields true only for the text true, ignoring case; any
                        // other value gives false.
                        groupNodeRealizer.setAutoResize(Boolean.valueOf(autoResize.getNodeValue()));
                    }
                    final Node closedHeight = attributes.getNamedItem("closedHeight");
                    if (closedHeight != null) {
                        // A malformed number makes Double.parseDouble throw NumberFormatException,
                        // which is not caught here and leaves the remaining attributes unapplied.
                        groupNodeRealizer.setClosedHeight(Double.parseDouble(closedHeight.getNodeValue()));
                    }
                    final Node closedWidth = attributes.getNamedItem("closedWidth");
                    if (closedWidth != null) {
                        groupNodeRealizer.setClosedWidth(Double.parseDouble(closedWidth.getNodeValue()));
                    }
                    // The closed flag is applied after both closed dimensions have been set.
                    final Node closed = attributes.getNamedItem("closed");
                    if (closed != null) {
                        groupNodeRealizer.setClosed(Boolean.valueOf(closed.getNodeValue()));
                    }
                }
                // These are separate checks rather than else-if, but one local name can match at
                // most one of the three.
                if ("Insets".equals(localName)) {
                    groupNodeRealizer.setInsets(SerializationUtils.parseInsets(nodeToRead));
                }
                if ("BorderInsets".equals(localName)) {
                    groupNodeRealizer.setBorderInsets(SerializationUtils.parseInsets(nodeToRead));
                }
            }
            if (stopAfterFirst) {
                break;
            }
        }
    }

    static Class loadGroupClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // A missing class surfaces as an Error rather than a checked exception, so callers
            // need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The Class for the GenericGroupNodeRealizer.
     */
    static Class groupNodeClass;
}
