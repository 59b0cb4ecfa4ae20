/*
 * Brings a set of nodes, and the edges among them, into a target graph. For each node it looks up
 * the counterpart in the target. A counterpart that belongs to no graph is passed to
 * target.delete, and one already in the target is left alone. Nodes with no counterpart, or with
 * one in another graph, are gathered for copying. Edges that join two collected nodes get the same
 * treatment, and the gathered elements are then copied with the target's copy factory and filter.
 */
package app.layout3;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import graph.transform.CopyFactory;
import java.util.HashSet;

final class Collector extends BaseHandler
{
	private final ModelViewManager owner;

	Collector(ModelViewManager m, Graph g, ElementList proxies)
	{
		super(g, proxies);
		this.owner = m;
	}

	Collector(ModelViewManager m, Graph g)
	{
		super(g);
		this.owner = m;
	}

	public void finishNode(Graph target)
	{
		deleteNodes(target, null);
	}

	public Handler createChild(Graph target)
	{
		Collector child = new Collector(owner, target);
		this.deleteNodes(target, child);
		return child;
	}

	private void deleteNodes(Graph target, Collector child)
	{
		boolean flag = NodeRealizer.debugFlag;
		// allNodes lets the edge pass keep only edges whose two ends are both in the collected
		// set.
		HashSet allNodes = new HashSet();
		ElementList nodesToSave = new ElementList();

		for (NodeCursor nc = this.items.cursor(); nc.valid(); nc.next())
		{
			Node3 n = nc.node();

			if (flag)
				break;

			allNodes.add(n);

			Node3 orig = ModelViewManager.translateNodeUnchecked(this.owner, this.graph, n, target);
			if (orig != null)
			{
				boolean delete = orig.graph() == null;

				if (delete)
					target.delete(orig);
				else if (orig.graph() != target)
				{
					nodesToSave.add(n);
					if (flag)
						nodesToSave.add(n);
				}
			}
			else
			{
				nodesToSave.add(n);
			}
			if (flag)
				break;
		}

		HashSet visitedEdges = new HashSet();
		EdgeList edgesToSave = new EdgeList();

		for (NodeCursor nc = this.items.cursor(); nc.valid(); nc.next())
		{
			Node3 n = nc.node();

			for (EdgeCursor ec = n.edges(); ec.valid(); ec.next())
			{
				Edge e = ec.edge();
				boolean visited = visitedEdges.contains(e);
				if (flag)
					break;
				// each edge between two collected nodes is handled once
				if (!visited && allNodes.contains(e.opposite(n)))
				{
					visitedEdges.add(e);
					Edge origx = ModelViewManager.translateEdge(owner, this.graph, e, target);
					if (origx != null)
					{
						if (origx.graph() == null)
						{
							Node3 s = origx.source();
							Node3 t = origx.target();
							// A detached edge counterpart goes to target.delete only when both of
							// its ends already sit in the target; otherwise the edge is queued for
							// copying.
							boolean delete = s != null && s.graph() == target;
							delete = delete && t != null && t.graph() == target;
							if (delete)
								target.delete(origx);
							else
								edgesToSave.add(e);
						}
						else if (origx.graph() != target)
						{
							edgesToSave.add(e);
							if (flag)
								edgesToSave.add(e);
						}
					}
					else
					{
						edgesToSave.add(e);
					}
				}
				if (flag)
					break;
			}
			if (flag)
				break;
		}

		CopyFactory factory = ModelViewManager.resolveModel(owner, target);
		ViewFilter filter = ModelViewManager.resolveFilter(owner, target);
		Traversal traversal = new Traversal(owner, factory, filter);
		// Copied nodes go into the child's list so the child works from them; finishNode passes no
		// child, so nothing is kept.
		traversal.copyElements(graph, nodesToSave.cursor(), edgesToSave.cursor(), target, child == null ? null : child.items, null);
	}
}
