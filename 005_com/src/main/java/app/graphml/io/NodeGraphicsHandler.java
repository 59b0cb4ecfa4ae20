/*
 * Reads node graphics data. canHandle accepts elements whose yfiles.type attribute is
 * nodegraphics, and parseData deserializes the first child element through the creation context
 * into the class that loadClass loads by name. The class is loaded once and then cached in a
 * static field that all instances share. applyData and prepare do nothing.
 */
package app.graphml.io;

import graphml.io.input.AbstractInputHandler;
import graphml.io.input.CreationContext;
import graphml.io.input.GraphMLParseException;
import graphml.io.input.Options;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the node realizer stored in data whose yfiles.type is "nodegraphics".
 */
public class NodeGraphicsHandler extends AbstractInputHandler {
    /**
     * Filled on the first parse that reaches an element child, then reused by every instance.
     */
    static Class realizerClass;

    public NodeGraphicsHandler() {
        super(Options.DEFAULT);
        setAutoRegister(false);
    }

    public boolean canHandle(Element element) {
        boolean ret = false;
        NamedNodeMap map = element.getAttributes();
        String type = null;
        for (int i = 0; i < map.getLength(); ++i) {
            Node n = map.item(i);
            // ret is overwritten for each attribute. When stopFlag is set, the method answers only
            // whether the first attribute is yfiles.type. Otherwise the value of the last
            // yfiles.type attribute decides.
            ret = "yfiles.type".equals(n.getNodeName().toLowerCase());
            if (NodeRealizerSerializer.stopFlag) return ret;
            if (ret) type = n.getNodeValue();
        }
        return type != null && "nodegraphics".equals(type);
    }

    protected Object parseData(CreationContext context, Node node) throws GraphMLParseException {
        NodeList list = node.getChildNodes();
        if (list != null) {
            for (int i = 0, n = list.getLength(); i < n; ++i) {
                Node child = list.item(i);
                try {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        return context.deserialize(context, child, realizerClass == null
                                ? (realizerClass = loadClass("c.j.gt"))
                                : realizerClass);
                    }
                } catch (GraphMLParseException ex) {
                    throw ex;
                }
                if (NodeRealizerSerializer.stopFlag) break;
            }
        }
        return null;
    }

    protected void applyData(CreationContext context, Object node, Object data) {
    }


    public void prepare(CreationContext context) {
    }

    /**
     * A missing class becomes NoClassDefFoundError, which is an Error, so the
     * GraphMLParseException catch in parseData does not intercept it.
     */
    static Class loadClass(String clName) {
        try {
            return Class.forName(clName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
