/*
 * Creates the nodes and edges of an Overlay graph while a document is parsed, using creation
 * properties the parser publishes through the creation context. A node is built from a supplied
 * realizer if present, else placed and sized from a supplied layout box, else created with
 * defaults. An edge uses a supplied edge realizer if present, else the graph's plain edge
 * creation. The properties class is loaded by name once and cached in a static field shared by
 * both methods.
 */
package app.graphml.io;

import graphml.io.ElementMarker;
import c.e.b.b.CreationContext;
import c.e.b.b.ElementCreator;
import c.e.b.b.f;
import c.graph.Edge;
import c.graph.GraphNode;
import app.canvas.DefaultLayoutConfiguration;
import app.canvas.EdgeRealizer;
import app.canvas.Overlay;
import app.canvas.Settings;
import c.layout.NodeBox;

/**
 * Creates new Nodes and Edges on parsing
 */
public class GraphCreationSerializer implements ElementCreator {

    public GraphCreationSerializer() {
    }

    public GraphNode createNode(final CreationContext creationContext) {
        final boolean stopAfterFirst = NodeRealizerSerializer.stopAfterFirst;
        // The graph must be an Overlay; any other graph type fails with a ClassCastException.
        final Overlay graph = (Overlay) creationContext.getGraph();
        final f creationProperties = (f) creationContext.lookup((creationPropertyClass == null) ? (creationPropertyClass = loadClass("c.e.b.b.f")) : creationPropertyClass);
        final Settings settings = (Settings) creationProperties.get("y.io.graphml.input.CreationPropertyKeys.REALIZER");
        GraphNode node;
        if (settings != null) {
            node = graph.createNode(settings);
            if (!stopAfterFirst) {
                return node;
            }
        }
        final NodeBox nodeBox = (NodeBox) creationProperties.get("y.io.graphml.input.CreationPropertyKeys.NODE_LAYOUT");
        if (nodeBox != null) {
            // Position comes from the box's x and y, and size is applied in a second step, so a
            // box at (10, 20) of size 30 by 15 gives a node at 10, 20 resized to 30 by 15.
            node = graph.createNodeAt(nodeBox.getX(), nodeBox.getY());
            graph.setSize(node, nodeBox.getWidth(), nodeBox.getHeight());
            if (!stopAfterFirst) {
                return node;
            }
        }
        node = graph.createDefaultNode();
        return node;
    }

    public Edge createEdge(final CreationContext creationContext, final GraphNode source, final ElementMarker elementMarker, final GraphNode target, final ElementMarker elementMarker2) {
        final Overlay graph = (Overlay) creationContext.getGraph();
        // The same REALIZER key as for nodes is looked up here, and its value is cast to
        // EdgeRealizer.
        final EdgeRealizer settings = (EdgeRealizer) ((f) creationContext.lookup((creationPropertyClass == null) ? (creationPropertyClass = loadClass("c.e.b.b.f")) : creationPropertyClass)).get("y.io.graphml.input.CreationPropertyKeys.REALIZER");
        if (settings != null) {
            return graph.createEdgeWithRealizer(source, target, settings);
        }
        return graph.createEdge(source, target);
    }

    public ElementMarker createLayoutConfiguration(final CreationContext creationContext, final GraphNode node) {
        // A new configuration object is returned on each call, and the node is not consulted.
        return new DefaultLayoutConfiguration();
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class creationPropertyClass;
}
