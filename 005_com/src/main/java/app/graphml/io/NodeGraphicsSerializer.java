package app.graphml.io;

import c.graph.Node2;
import app.canvas.Overlay;
import app.canvas.gt;
import graphml.io.output.AbstractDataSerializer;
import graphml.io.output.ChildWriteContext;
import graphml.io.output.GraphMLWriteException;
import graphml.io.output.WriteContext;
import graphml.io.output.XmlAttribute;

import java.util.Collection;

/**
 * Writes the realizer of a node as data whose yfiles.type is "nodegraphics".
 * The realizer is made available to nested serializers as the current node
 * realizer.
 */
public class NodeGraphicsSerializer extends AbstractDataSerializer {

    /**
     * Must equal the value NodeGraphicsHandler.canHandle expects, including letter case.
     */
    public Collection getXmlAttributes() {
        final Collection xmlns = super.getXmlAttributes();
        xmlns.add(new XmlAttribute("yfiles.type", null, "nodegraphics"));
        return xmlns;
    }

    protected void writeItem(WriteContext context, Object element) throws GraphMLWriteException {
        if (element instanceof gt) {
            // The property is set on a child context rather than on context, so it applies to this
            // element's serialization.
            final ChildWriteContext nwc = new ChildWriteContext(context);

            nwc.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_NODE_REALIZER",
                    element);
            nwc.serialize(element);
        }
    }

    /**
     * The context graph must be an Overlay and model a Node2.
     */
    protected Object resolveItem(WriteContext context, Object model) {
        final Node2 node = (Node2) model;
        return ((Overlay) context.getGraph()).getNodeRealizer(node);
    }
}
