/*
 * Handler base that carries a list of edges from its source graph, starting empty or with one seed
 * edge.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.Graph;

abstract class BaseFinder extends BaseCopyTarget
{
	final EdgeList edges;

	BaseFinder(Graph source, Edge edge)
	{
		super(source);
		this.edges = new EdgeList(edge);
	}

	BaseFinder(Graph graph)
	{
		super(graph);
		this.edges = new EdgeList();
	}

	void addEdge(Edge edge)
	{
		this.edges.add(edge);
	}
}
