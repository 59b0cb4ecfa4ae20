/*
 * Output handler for edge graphics: it adds an edgegraphics type attribute to the key, reads each
 * edge's realizer from the graph, and passes that realizer to the context to serialize.
 */
package io.graphml.table;

import b.e.b.output.AbstractOutputHandler;
import b.e.b.output.KeyAttribute;
import b.e.b.output.WriteContext;
import b.e.b.output.WriteException;
import app.linked.Edge;
import app.layout3.EdgeRealizer;
import app.layout3.Graph;

import java.util.Collection;

public class EdgeGraphicsSerializer extends AbstractOutputHandler {
    public Collection getProperties() {
        Collection collection = super.getProperties();
        collection.add(new KeyAttribute("yfiles.type", null, "edgegraphics"));
        return collection;
    }

    protected void writeValue(WriteContext context, Object obj) throws WriteException {
        // Anything other than an edge realizer, null included, writes nothing.
        if (obj instanceof EdgeRealizer) {
            context.serialize(obj);
        }
    }

    protected Object readValue(WriteContext context, Object obj) {
        // The graph must be a Graph and the item an Edge, or these casts throw ClassCastException.
        return ((Graph) context.getGraph()).getEdgeRealizer((Edge) obj);
    }
}
