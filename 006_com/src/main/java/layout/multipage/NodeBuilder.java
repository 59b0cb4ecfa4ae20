/*
 * Creates the nodes and edges of a result graph inside a GraphModel: leaf, inner and group nodes
 * from a key, and edges between two nodes that carry keys or a direction flag.
 */
package layout.multipage;

import app.linked.ChainList;
import app.linked.Edge;
import app.linked.Node3;

/**
 * Factory for creating graph nodes and edges during tree traversal operations.
 */
public interface NodeBuilder {

  Edge connectNodes(GraphModel model, Node3 source, Node3 target, Object key);

  Node3 createGroupNode(GraphModel model, ChainList nodes, Object nodeKey);

  Edge connectNodesWithKey(GraphModel model, Node3 source, Node3 target, Object edgeKey, Object otherKey);

  Edge createEdge(GraphModel graph, Node3 src, Node3 tgt, Object edgeKey, boolean forward);

  Node3 createLeafNode(GraphModel graph, Object nodeKey);

  Node3 createInnerNode(GraphModel model, Object nodeKey);

}
