/*
 * Output handler for node graphics: it adds a nodegraphics type attribute to the key, reads each
 * node's realizer from the graph, and writes that realizer through a child write context.
 */
package io.graphml.table;

import b.e.b.output.AbstractOutputHandler;
import b.e.b.output.ChildWriteContext;
import b.e.b.output.KeyAttribute;
import b.e.b.output.WriteContext;
import b.e.b.output.WriteException;
import b.graph.GraphNode;
import app.layout3.Graph;
import app.layout3.NodeRealizer;

import java.util.Collection;

public class NodeGraphicsSerializer extends AbstractOutputHandler {
    public Collection getProperties() {
        Collection collection = super.getProperties();
        collection.add(new KeyAttribute("yfiles.type", null, "nodegraphics"));
        return collection;
    }

    protected void writeValue(WriteContext context, Object obj) throws WriteException {
        if (obj instanceof NodeRealizer) {
            // The child context carries the realizer under the current-node-realizer property, so
            // code reached while writing it can find the realizer being written.
            ChildWriteContext childContext = new ChildWriteContext(context);
            childContext.setProperty("y.io.graphml.output.SerializationProperties.CURRENT_NODE_REALIZER", obj);
            childContext.writeObject(obj);
        }
    }

    protected Object readValue(WriteContext context, Object obj) {
        // The graph must be a Graph and the item a GraphNode, or these casts fail.
        return ((Graph) context.getGraph()).getNodeRealizer((GraphNode) obj);
    }
}
