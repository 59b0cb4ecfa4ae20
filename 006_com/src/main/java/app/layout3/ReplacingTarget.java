/*
 * Brings a target graph into line with this handler's source graph. Target elements whose
 * counterpart in the source is missing, or fails the highlight test, are removed. Source elements
 * with no counterpart in the target that pass the include test are then copied in. createChild
 * syncs the given graph and returns a new ReplacingTarget over it.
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

final class ReplacingTarget extends BaseCopyTarget
{
	private final ModelViewManager owner;

	ReplacingTarget(ModelViewManager m, Graph g)
	{
		super(g);
		this.owner = m;
	}

	public Handler createChild(Graph graph)
	{
		replaceElements(graph);
		return new ReplacingTarget(owner, graph);
	}

	public void finishNode(Graph graph)
	{
		replaceElements(graph);
	}

	private void replaceElements(Graph target)
	{
		boolean done = NodeRealizer.debugFlag;
		// The filter applies only when the source is the manager's graph; otherwise no element is
		// filtered and only missing counterparts decide.
		ViewFilter highlights = this.graph == ModelViewManager.getGraph(owner) ? ModelViewManager.resolveFilter(owner, target) : null;
		ElementList nodesToRemove = new ElementList();
		NodeCursor nc = target.nodes();

		while (true)
		{
			if (nc.valid())
			{
				Node3 mapped = ModelViewManager.translateNode(this.owner, target, nc.node(), this.graph);

				if (done)
					break;

				if (mapped == null || highlights != null && !highlights.highlightsNode(mapped))
					nodesToRemove.add(nc.node());

				nc.next();

				if (!done)
					continue;
			}

			// remove from the collected list, not while iterating the graph itself
			nc = nodesToRemove.cursor();
			break;
		}

		while (nc.valid())
		{
			target.remove(nc.node());
			nc.next();

			if (done)
				break;
		}

		// Edges are scanned after the node removals, so only edges still in the target are
		// checked.
		EdgeList edgesToRemove = new EdgeList();
		EdgeCursor ec = target.edges();

		while (true)
		{
			if (ec.valid())
			{
				Edge mapped = ModelViewManager.translateEdge(this.owner, target, ec.edge(), this.graph);

				if (done)
					break;

				if (mapped == null || highlights != null && !highlights.highlightsEdge(mapped))
					edgesToRemove.add(ec.edge());

				ec.next();

				if (!done)
					continue;
			}

			ec = edgesToRemove.cursor();
			break;
		}

		while (ec.valid())
		{
			target.remove(ec.edge());
			ec.next();

			if (done)
				break;
		}

		// Without a filter, every source node lacking a counterpart is queued; the copier then
		// applies the same filter again node by node.
		ElementList missingNodes = new ElementList();

		for (nc = this.graph.nodes(); nc.valid(); nc.next())
		{
			Node3 mapped = ModelViewManager.translateNode(this.owner, this.graph, nc.node(), target);

			if (mapped == null && (highlights == null || highlights.includesNode(nc.node())))
				missingNodes.add(nc.node());

			if (done)
				break;
		}

		EdgeList missingEdges = new EdgeList();

		for (ec = this.graph.edges(); ec.valid(); ec.next())
		{
			Edge mapped = ModelViewManager.translateEdge(this.owner, this.graph, ec.edge(), target);

			if (mapped == null && (highlights == null || highlights.includesEdge(ec.edge())))
				missingEdges.add(ec.edge());

			if (done)
				break;
		}

		CopyFactory factory = ModelViewManager.resolveModel(owner, target);
		Traversal traversal = new Traversal(this.owner, factory, highlights);
		// No result lists are passed, so copies are not collected; a child made in createChild
		// starts from the graph as it stands afterwards.
		traversal.copyElements(this.graph, missingNodes.cursor(), missingEdges.cursor(), target, null, null);
	}
}
