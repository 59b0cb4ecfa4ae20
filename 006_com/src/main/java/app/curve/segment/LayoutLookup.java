/*
 * Resolves per-element layout data by reading the node store and edge map it was given and casting
 * the results to NodeInfo and Mapping. A stored value of any other type fails with
 * ClassCastException.
 */
package app.curve.segment;

import app.linked.Edge;
import app.linked.EdgeMap;
import app.linked.Node3;
import app.linked.TypedStore;

/**
 * Allows easy access to temporary data objects during layout.
 */
final class LayoutLookup implements ElementLookup
{
  TypedStore nodeMap;
  EdgeMap edgeMap;

  public LayoutLookup(TypedStore aNodeMap, EdgeMap aEdgeMap)
  {
    nodeMap = aNodeMap;
    edgeMap = aEdgeMap;
  }

  public Mapping getEdgeInfo(Edge element)
  {
    return (Mapping)edgeMap.get(element);
  }

  public NodeInfo getNodeInfo(Node3 node)
  {
    return (NodeInfo)nodeMap.getObject(node);
  }
}
