/*
 * Makes sure each edge in its list has a counterpart in the target graph. Counterparts found by
 * the unchecked lookup are sorted. A detached one whose ends are both in the target is passed to
 * target.delete, and one already in the target is kept. All other edges are gathered and copied
 * with the target's factory and filter. The child then receives the counterparts that the checked
 * translateEdge finds afterwards.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.CopyFactory;

final class Probe2 extends BaseFinder
{
	private final ModelViewManager owner;

	Probe2(ModelViewManager owner, Graph source, Edge edge)
	{
		super(source, edge);
		this.owner = owner;
	}

	Probe2(ModelViewManager owner, Graph graph)
	{
		super(graph);
		this.owner = owner;
	}

	public Handler createChild(Graph target)
	{
		Probe2 child = new Probe2(owner, target);
		copyEdgesInto(target, child);
		return child;
	}

	public void finishNode(Graph target)
	{
		copyEdgesInto(target, null);
	}

	private void copyEdgesInto(Graph target, Probe2 child)
	{
		boolean done = NodeRealizer.debugFlag;
		EdgeList missingEdges = new EdgeList();

		for (EdgeCursor c = this.edges.cursor(); c.valid(); c.next())
		{
			Edge origOriginal = c.edge();
			Edge mapped = ModelViewManager.translateEdgeUnchecked(this.owner, this.graph, origOriginal, target);

			if (done)
				break;

			if (mapped != null)
			{
				if (mapped.graph() == null)
				{
					Node3 s = mapped.source();
					Node3 t = mapped.target();
					boolean missing = s != null && s.graph() == target;
					missing = missing && t != null && t.graph() == target;
					if (missing)
						target.delete(mapped);
					else
						missingEdges.add(origOriginal);
				}
				else if (mapped.graph() != target)
				{
					missingEdges.add(origOriginal);
					if (done)
						missingEdges.add(origOriginal);
				}
			}
			else
			{
				missingEdges.add(origOriginal);
			}

			if (done)
				break;
		}
		CopyFactory factory;
		ViewFilter filter;

		// The copier is built only when some edge needs copying. Since no nodes are passed, each
		// edge's ends come from existing node counterparts.
		if (!missingEdges.isEmpty())
		{
			factory = ModelViewManager.resolveModel(owner, target);
			filter = ModelViewManager.resolveFilter(owner, target);
			Traversal traversal = new Traversal(owner, factory, filter);
			traversal.copyEdges(graph, missingEdges.cursor(), target, null);
		}

		if (child == null)
			return;

		// Looked up after the copy so that counterparts created by it can be found.
		for (EdgeCursor c = this.edges.cursor(); c.valid(); c.next())
		{
			Edge copy = ModelViewManager.translateEdge(owner, this.graph, c.edge(), target);
			if (copy != null)
				child.addEdge(copy);

			if (done)
				break;
		}
	}
}
