/*
 * Copies its edge list into a target graph with the target's copy factory and filter. Because no
 * node cursor is given, each edge's ends come from existing counterparts in the target, and an
 * edge whose ends lack one is skipped. The child collects the new copies.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;
import graph.transform.CopyFactory;

final class Resolver extends BaseFinder
{
	private final ModelViewManager owner;

	Resolver(ModelViewManager owner, Graph source, Edge edge)
	{
		super(source, edge);
		this.owner = owner;
	}

	Resolver(ModelViewManager owner, Graph graph)
	{
		super(graph);
		this.owner = owner;
	}

	public Handler createChild(Graph graph)
	{
		Resolver child = new Resolver(owner, graph);
		this.copyInto(graph, child);
		return child;
	}

	public void finishNode(Graph graph)
	{
		copyInto(graph, null);
	}

	private void copyInto(Graph target, Resolver child)
	{
		CopyFactory factory = ModelViewManager.resolveModel(owner, target);
		ViewFilter filter = ModelViewManager.resolveFilter(owner, target);
		Traversal traversal = new Traversal(owner, factory, filter);
		EdgeCursor c = this.edges.cursor();
		traversal.copyEdges(graph, c, target, child == null ? null : child.edges);
	}
}
