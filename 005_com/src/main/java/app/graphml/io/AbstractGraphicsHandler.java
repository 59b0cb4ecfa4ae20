/*
 * Selects GraphML data elements by their yfiles.type attribute and turns the first child element
 * into a realizer for the object that is currently being created. canHandle compares the attribute
 * with the type each subclass returns from getRealizerType. parseData finds the first element
 * child and passes it to createRealizer, which hands the context's current object to the
 * subclass's parseRealizer. applyData and prepare do nothing, so all the work happens during
 * parsing.
 */
package app.graphml.io;

import app.canvas.DefaultLayoutConfiguration;
import graphml.io.input.AbstractInputHandler;
import graphml.io.input.CreationContext;
import graphml.io.input.GraphMLParseException;
import graphml.io.input.Options;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base handler that reads a realizer from the first child element of data
 * whose yfiles.type matches {@link #getRealizerType()}.
 */
public abstract class AbstractGraphicsHandler extends AbstractInputHandler {

    protected AbstractGraphicsHandler() {
        super(Options.DEFAULT);
        setAutoRegister(false);
    }

    /**
     * Attribute names are lowercased before the compare, so YFILES.TYPE also matches, and if
     * several attributes match, the value of the last one decides. When
     * NodeRealizerSerializer.stopFlag is set, the result only says whether the first attribute is
     * named yfiles.type, and its value is never checked. An element with no such attribute gives
     * false.
     */
    public boolean canHandle(Element element) {
        final NamedNodeMap map = element.getAttributes();
        String type = null;
        for (int i = 0; i < map.getLength(); ++i) {
            final Node node = map.item(i);
            final boolean ret = "yfiles.type".equals(node.getNodeName().toLowerCase());
            if (NodeRealizerSerializer.stopFlag) return ret;
            if (ret) type = node.getNodeValue();
        }

        if (type != null) {
            return getRealizerType().equals(type);
        }

        return false;
    }

    protected abstract String getRealizerType();

    /**
     * Non-element children before the first element are skipped. The result comes from the first
     * element child alone, and later siblings are ignored. Returns null when there is no element
     * child, or when stopFlag is set and the first child is not an element.
     */
    protected Object parseData(CreationContext context, Node node) throws GraphMLParseException {
        final NodeList list = node.getChildNodes();
        if (list != null) {
            for (int i = 0, n = list.getLength(); i < n; ++i) {
                final Node child = list.item(i);
                try {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        return createRealizer(context, child);
                    }
                } catch (GraphMLParseException ex) {
                    throw ex;
                }
                if (NodeRealizerSerializer.stopFlag) break;
            }
        }
        return null;
    }

    protected void applyData(CreationContext context, Object node, Object data) throws GraphMLParseException {
    }

    public void prepare(CreationContext context) throws GraphMLParseException {
    }

    /**
     * The object returned is the same instance that was passed to parseRealizer, so the realizer
     * is filled in place rather than newly built. The context's current object must be a
     * DefaultLayoutConfiguration, or the cast throws ClassCastException.
     */
    private Object createRealizer(CreationContext context, Node node)
            throws GraphMLParseException {
        final DefaultLayoutConfiguration config = (DefaultLayoutConfiguration) context.getCurrentObject();
        parseRealizer(config, node, context);
        return config;
    }

    protected abstract void parseRealizer(DefaultLayoutConfiguration config,
                                          Node node, CreationContext context)
            throws GraphMLParseException;
}
