/*
 * Serves node and edge layout data from two stores, casting each stored value to the type the
 * lookup requires.
 */
package app.labels;

import app.curve.segment.ElementLookup;
import app.curve.segment.Mapping;
import app.curve.segment.NodeData;
import app.linked.EdgeMap;
import app.linked.Edge;
import app.linked.Node3;
import app.linked.TypedStore;

/*
 * Looks up the layout data of nodes and edges.
 */
final class GraphAdapter implements ElementLookup
{
   TypedStore nodeMap;
   EdgeMap edgeMap;

   public GraphAdapter(TypedStore nodeMap2, EdgeMap edges)
   {
      nodeMap = nodeMap2;
      edgeMap = edges;
   }

   public Mapping getEdgeInfo(Edge edge)
   {
      // A stored value of another type fails this cast with a ClassCastException.
      return (Mapping) edgeMap.get(edge);
   }

   public NodeData getNodeInfo(Node3 node)
   {
      return (NodeData) nodeMap.getObject(node);
   }
}
