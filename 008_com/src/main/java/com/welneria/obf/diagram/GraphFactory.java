/*
 * Graph factory that creates a GraphView for every graph, uses a freshly created node as root, and
 * builds edges with the graph's default edge. None of the methods reads its key argument.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.Factory;
import com.welneria.obf.graph.base.Graph;
import com.welneria.obf.graph.base.Node2;

public class GraphFactory
  implements Factory
{
  public Graph createGraph( Object key )
  {
    return new GraphView();
  }

  public Node2 getRoot( Graph graph, Object key )
  {
  	return graph.createNode();
  }
  
  public Edge createEdge( Graph graph, Node2 root, Node2 sourceNode, Object key )
  {
    return graph.createDefaultEdge( root, sourceNode );
  }
}
