/*
 * Assembles the builder tree for reading a graph. The root holds one graph builder under "graph",
 * and each graph builder holds its node, edge and interedge builders under those names. Child
 * builders get the parent graph builder's node and edge maps, so all builders of one graph share
 * the same id tables. The node builder also gets this factory, so a graph nested inside a node is
 * built the same way.
 */
package com.welneria.obf.graph.io.gml;

import com.welneria.obf.diagram.GraphView;

public class BuilderFactory implements ElementBuilderFactory
{
    public ElementBuilder.Builder createEdgeBuilder(GraphView nestedGraph, ElementBuilder.Builder parent)
	  {
        // The parent must be a DefaultSizeBuilder; otherwise the cast throws ClassCastException.
        DefaultSizeBuilder parentBuilder = (DefaultSizeBuilder)parent;
        return new ClonedGraphBuilder(nestedGraph, parentBuilder.nodeMap, parentBuilder.edgeMap);
	  }

	  public ElementBuilder.Builder createRootBuilder(GraphView g)
	  {
        Element2 root = new Element2();
        root.putChild("graph", (Element2)createGraphBuilder(g, root));
	      return root;
	  }

	  public ElementBuilder.Builder createGraphBuilder(GraphView g, ElementBuilder.Builder parent)
	  {
      GraphBuilder result = new GraphBuilder(g);
      result.putChild("node", (Element2)createNodeBuilder(g, result));
      result.putChild("edge", (Element2)createEdgeBuilder(g, result));
      result.putChild("interedge", (Element2)createInterEdgeBuilder(g, result));
      return result;
	  }

	  public ElementBuilder.Builder createInterEdgeBuilder(GraphView g, GraphBuilder parent)
	  {
	      return new InterEdgeBuilder(g, parent.edgeMap, parent);
	  }

	  public ElementBuilder.Builder createNodeBuilder(GraphView g, ElementBuilder.Builder parent)
	  {
      GraphBuilder parentBuilder = (GraphBuilder)parent;
      return new NestedGraphBuilder(g, parentBuilder.nodeMap, parentBuilder, this);
	  }
}
