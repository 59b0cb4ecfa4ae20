/*
 * Writes the realizer the graph holds for each edge, marking the data element with yfiles.type
 * edgegraphics. resolveItem maps an edge to its realizer through the graph, which must be an
 * Overlay, and writeItem then serializes that realizer through the context.
 */
package app.graphml.io;

import c.graph.Edge;
import app.canvas.EdgeRealizer;
import app.canvas.Overlay;
import graphml.io.output.AbstractDataSerializer;
import graphml.io.output.GraphMLWriteException;
import graphml.io.output.WriteContext;
import graphml.io.output.XmlAttribute;

import java.util.Collection;

/**
 * Writes the realizer of an edge as data whose yfiles.type is "edgegraphics".
 */
public class EdgeGraphicsSerializer extends AbstractDataSerializer {

    public Collection getXmlAttributes() {
        final Collection xmlns = super.getXmlAttributes();
        xmlns.add(new XmlAttribute("yfiles.type", null, "edgegraphics"));
        return xmlns;
    }

    /**
     * Items that are not EdgeRealizer instances, including null, are skipped and nothing is
     * serialized.
     */
    protected void writeItem(WriteContext context, Object element) throws GraphMLWriteException {
        try {
            if (element instanceof EdgeRealizer) {
                context.serialize(element);
            }
        } catch (GraphMLWriteException ex) {
            throw ex;
        }
    }

    protected Object resolveItem(WriteContext context, Object model) {
        final Edge edge = (Edge) model;
        return ((Overlay) context.getGraph()).getEdgeRealizer(edge);
    }
}
