package app.graphml.io;

import c.e.b.b.CreationContext;
import c.e.b.b.GraphMLParseException;
import c.e.b.output.GraphMLWriteException;
import c.e.b.output.GraphMLWriter;
import c.e.b.output.WriteContext;
import app.canvas.Settings;
import app.canvas.bn;
import c.util.SerializerRegistry;
import c.util.TypeRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles the serialization of the state of GenericNode Realizers
 */
public class n extends NodeRealizerSerializer {
    /**
     * Parse option key; when the option is off, the realizer's existing style properties are
     * cleared before the parsed ones are applied.
     */
    static final Object KEEP_DEFAULT_STYLE_PROPERTIES = "y.io.graphml.graph2d.GenericNodeRealizerSerializer.KEEP_DEFAULT_STYLE_PROPERTIES";

    public String getRealizerName() {
        return "GenericNode";
    }

    public String getNamespaceUri() {
        return "http://www.yworks.com/xml/graphml";
    }

    public Class getRealizedClass() {
        try {
            return genericNodeClass == null ? (genericNodeClass = loadClass("c.j.bn")) : genericNodeClass;
        } catch (IllegalArgumentException e) {
            throw e;
        }
    }

    /**
     * Writes the configuration attribute.
     */
    public void writeAttributes(final Settings nodeRealizer, final GraphMLWriter writer, final WriteContext writeContext) {
        super.writeAttributes(nodeRealizer, writer, writeContext);
        // The configuration name is written as an attribute so that parsing can set it before the
        // child elements are read.
        writer.writeAttribute("configuration", ((bn) nodeRealizer).getConfiguration());
    }

    /**
     * Writes the state of the nodeRealizer.
     */
    public void writeContent(final Settings realizer, final GraphMLWriter writer, final WriteContext writeContext) throws GraphMLWriteException {
        super.writeContent(realizer, writer, writeContext);
        final bn nodeRealizer = (bn) realizer;
        // User data is written before the styles; the parse loop reads them in document order.
        writeUserData(nodeRealizer, writer, writeContext);
        writeStyles(nodeRealizer, writer, writeContext);
    }

    /**
     * Writes the user data from nodeRealizer.
     */
    protected void writeUserData(final bn nodeRealizer, final GraphMLWriter writer, final WriteContext writeContext) throws GraphMLWriteException {
        TypedValueSerializer.writeValue(nodeRealizer.getUserData(), writeContext, writer, getTypeRegistry());
    }

    /**
     * Writes the styles from nodeRealizer.
     */
    protected void writeStyles(final bn nodeRealizer, final GraphMLWriter writer, final WriteContext writeContext) throws GraphMLWriteException {
        StylePropertiesSerializer.writeProperties(nodeRealizer.getStyleProperties(), writer, writeContext);
    }

    /**
     * Returns the type registry which is used to write and read the user data.
     */
    protected TypeRegistry getTypeRegistry() {
        return SerializerRegistry.getDefaultRegistry();
    }

    /**
     * Read the state of the GenericNodeRealizer and update the realizer.
     */
    public void parseRealizer(final Settings realizer, final Node node, final CreationContext creationContext) throws GraphMLParseException {
        final boolean stopAfterFirst = NodeRealizerSerializer.stopAfterFirst;
        final bn nodeRealizer = (bn) realizer;
        super.parseRealizer(nodeRealizer, node, creationContext);
        // Without a configuration attribute the realizer keeps the configuration it already has.
        final Node namedItem = node.getAttributes().getNamedItem("configuration");
        if (namedItem != null) {
            try {
                nodeRealizer.setConfiguration(namedItem.getNodeValue());
            } catch (IllegalArgumentException thrown) {
                Class handlerClass;
                // The handler class is loaded once and cached in a static field.
                if ((handlerClass = configurationHandlerClass) == null) {
                    handlerClass = (configurationHandlerClass = loadClass("c.e.b.a.n$a"));
                }
                // A handler registered in the creation context may recover from a configuration
                // the realizer rejects.
                final a configurationHandler = (a) creationContext.lookup(handlerClass);
                if (configurationHandler != null) {
                    configurationHandler.handleConfiguration(node, nodeRealizer, creationContext);
                }
                // With no handler the parse fails and keeps the cause; with stopAfterFirst set it
                // fails even after the handler has run.
                if (configurationHandler == null || stopAfterFirst) {
                    throw new GraphMLParseException("Unknown configuration " + namedItem.getNodeValue(), thrown);
                }
            }
        }
        if (!SerializationUtils.isParseOptionEnabled(creationContext, n.KEEP_DEFAULT_STYLE_PROPERTIES)) {
            // Runs after the configuration is set, so defaults that configuration brings in are
            // removed before the stored styles are applied.
            clearDefaultStyles(nodeRealizer);
        }
        final NodeList childNodes = node.getChildNodes();
        int i = 0;
        while (i < childNodes.getLength()) {
            final Node nodeToRead = childNodes.item(i);
            if (nodeToRead.getNodeType() == 1) {
                final String localName = nodeToRead.getLocalName();
                try {
                    // The user data element name is matched case-insensitively; StyleProperties
                    // must match exactly.
                    if ("userdata".equals(localName.toLowerCase())) {
                        parseUserData(nodeRealizer, nodeToRead, creationContext);
                    }
                } catch (IllegalArgumentException ex2) {
                    throw ex2;
                }
                try {
                    if ("StyleProperties".equals(localName)) {
                        parseStyleProperties(nodeRealizer, nodeToRead, creationContext);
                    }
                } catch (IllegalArgumentException ex3) {
                    throw ex3;
                }
            }
            ++i;
            // When set, the loop ends after the first child node, whatever its type.
            if (stopAfterFirst) {
                break;
            }
        }
    }

    /**
     * Removes all style properties from the realizer.
     *
     * @param realizer The Realizer from which the styles should be removed.
     */
    private void clearDefaultStyles(final bn realizer) {
        final boolean stopAfterFirst = NodeRealizerSerializer.stopAfterFirst;
        final Set styles = realizer.getStyleProperties();
        if (!styles.isEmpty()) {
            // Iterates over a copy, because removing properties while iterating the live set could
            // throw ConcurrentModificationException.
            final Iterator iterator = new ArrayList(styles).iterator();
            while (iterator.hasNext()) {
                realizer.removeStyleProperty((String) ((Map.Entry) iterator.next()).getKey());
                if (stopAfterFirst) {
                    break;
                }
            }
        }
    }

    /**
     * Parses the style properties from the given element and sets them on the realizer.
     */
    protected void parseStyleProperties(final bn nodeRealizer, final Node node, final CreationContext creationContext) throws GraphMLParseException {
        final boolean stopAfterFirst = NodeRealizerSerializer.stopAfterFirst;
        // Parsed entries overwrite existing properties with the same key.
        for (final Object element : StylePropertiesSerializer.readProperties(node, creationContext).entrySet()) {
            final Map.Entry entry = (Map.Entry) element;
            nodeRealizer.setStyleProperty((String) entry.getKey(), entry.getValue());
            if (stopAfterFirst) {
                break;
            }
        }
    }

    /**
     * Parses and applies user data from the given {@link Node} within the specified {@link CreationContext} to the given generic node.
     *
     * @param nodeRealizer The GenericNodeRealizer to which the data is read.
     * @param node      The graphml element from which the data is read.
     * @param creationContext The current parsing context.
     */
    protected void parseUserData(final bn nodeRealizer, final Node node, final CreationContext creationContext) throws GraphMLParseException {
        final Object propertyValue = TypedValueSerializer.readValue(node, creationContext, getTypeRegistry());
        // A null result leaves the realizer's current user data unchanged.
        if (propertyValue != null) {
            nodeRealizer.setUserData(propertyValue);
        }
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class genericNodeClass;
    static Class configurationHandlerClass;

    /**
     * Handles configurations which could not be set on the realizer.
     */
    public interface a {
        /**
         * Reads the given element for a configuration that could not be set and updates the given node realizer.
         *
         * @param node      The graphml element from which the node is read.
         * @param realizer  The realizer for this node.
         * @param creationContext The current parsing context.
         */
        public void handleConfiguration(final Node node, final bn realizer, final CreationContext creationContext);
    }
}
