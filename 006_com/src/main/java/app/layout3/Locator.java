/*
 * Reconnects existing edge counterparts in a target graph. For each edge, setEnds gives its
 * counterpart the counterparts of the original's two ends. If either end has no counterpart, the
 * edge counterpart is removed from the target instead. Edges with no counterpart at all are
 * skipped, and the child receives the reconnected edges.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;

final class Locator extends BaseFinder
{
	private final ModelViewManager owner;

	Locator(ModelViewManager owner, Graph source, Edge edge)
	{
		super(source, edge);
		this.owner = owner;
	}

	Locator(ModelViewManager owner, Graph graph)
	{
		super(graph);
		this.owner = owner;
	}

	public void finishNode(Graph graph)
	{
		this.reconnectEdges(graph, null);
	}

	public Handler createChild(Graph target)
	{
		Locator child = new Locator(owner, target);
		reconnectEdges(target, child);
		return child;
	}

	private void reconnectEdges(Graph target, Locator child)
	{
		boolean flag = NodeRealizer.debugFlag;

		for (EdgeCursor c = this.edges.cursor(); c.valid(); c.next())
		{
			Edge orig = c.edge();
			Edge mapped = ModelViewManager.translateEdge(this.owner, graph, orig, target);

			if (mapped != null)
			{
				Node3 s = ModelViewManager.translateNode(this.owner, graph, orig.source(), target);
				Node3 t = ModelViewManager.translateNode(this.owner, graph, orig.target(), target);

				if (s != null && t != null)
				{
					target.setEnds(mapped, s, t);
					if (child != null)
					{
						child.addEdge(mapped);
						if (flag)
							target.remove(mapped);
					}
				}
				else
				{
					target.remove(mapped);
				}
			}

			if (flag)
				break;
		}
	}
}
