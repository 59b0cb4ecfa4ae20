/*
 * Graph copier that copies only the elements a view filter includes and links new edges to nodes
 * already present in the target. copyAll initializes the factory and copies each included node,
 * recording it in a node map. It then copies each included edge whose two ends resolve to target
 * nodes and calls finish with both maps. The three package methods differ only in which cursors
 * they pass, and a null cursor skips that phase.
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
import graph.transform.GraphCopier;
import java.util.Map;

final class Traversal extends GraphCopier
{
	private final ViewFilter filter;
	private final ModelViewManager context;

	Traversal(ModelViewManager ctx, CopyFactory copier, ViewFilter mapper)
	{
		super(copier);
		this.context = ctx;
		this.filter = mapper;
	}

	/**
	 * Returns a cursor over the source's filter-included nodes, or over all of them when there is
	 * no filter.
	 */
	protected NodeCursor getNodes(Graph source)
	{
		boolean done = NodeRealizer.debugFlag;
		ElementList nodes = new ElementList();

		for (NodeCursor cursor = source.nodes(); cursor.valid(); cursor.next())
		{
			if (done)
				return cursor;

			Node3 n = cursor.node();

			if (filter == null || filter.includesNode(n))
				nodes.add(n);

			if (done)
				break;
		}

		return nodes.cursor();
	}

	/**
	 * Same selection as getNodes, applied to edges.
	 */
	protected EdgeCursor getEdges(Graph source)
	{
		boolean done = NodeRealizer.debugFlag;
		EdgeList edges = new EdgeList();

		for (EdgeCursor cursor = source.edges(); cursor.valid(); cursor.next())
		{
			if (done)
				return cursor;

			Edge e = cursor.edge();

			if (filter == null || filter.includesEdge(e))
				edges.add(e);

			if (done)
				break;
		}

		return edges.cursor();
	}

	void copyNodes(Graph source, NodeCursor nc, Graph target, ElementList result)
	{
		copyAll(getFactory(), source, nc, null, target, result, null);
	}

	void copyEdges(Graph source, EdgeCursor ec, Graph target, EdgeList result)
	{
		copyAll(getFactory(), source, null, ec, target, null, result);
	}

	void copyElements(Graph source, NodeCursor nc, EdgeCursor ec, Graph target, ElementList resultNodes, EdgeList resultEdges)
	{
		copyAll(getFactory(), source, nc, ec, target, resultNodes, resultEdges);
	}

	private void copyAll(CopyFactory factory, Graph source, NodeCursor nc, EdgeCursor ec, Graph target, ElementList resultNodes, EdgeList resultEdges)
	{
		boolean done = NodeRealizer.debugFlag;
		initialize(factory, source, target);

		Map nodeMap = createNodeMap();

		if (nc != null)
		{
			while (nc.valid())
			{
				Node3 n = nc.node();
				if (done)
					break;

				if (filter == null || this.filter.includesNode(n))
				{
					Node3 copy = copyNode(factory, target, n);
					if (copy != null)
					{
						nodeMap.put(n, copy);
						// With a null result list, copies are recorded only in the node map.
						if (resultNodes != null)
							resultNodes.add(copy);
					}
				}

				nc.next();

				if (done)
					break;
			}
		}

		Map edgeMap = createEdgeMap();

		if (ec != null)
		{
			while (ec.valid())
			{
				Edge e = ec.edge();
				if (done)
					break;

				if (filter == null || this.filter.includesEdge(e))
				{
					Node3 sNode = e.source();
					Node3 tNode = e.target();
					// Ends are looked up first among nodes copied in this run, then among existing
					// counterparts. For edge a→b with a just copied to a2 and b already present as
					// b2, the copy joins a2 to b2.
					Node3 sCopy = this.mapNode(source, sNode, target, nodeMap);
					Node3 tCopy = this.mapNode(source, tNode, target, nodeMap);
					// If either end has no counterpart, the edge is skipped, since it could not be
					// attached.
					if (sCopy == null || tCopy == null)
					{
						ec.next();
						if (!done)
							continue;
						break;
					}

					Edge copy = copyEdge(factory, target, sCopy, tCopy, e);
					if (copy != null)
					{
						edgeMap.put(e, copy);
						if (resultEdges != null)
							resultEdges.add(copy);
					}
				}
				ec.next();

				if (done)
					break;
			}
		}

		// finish runs even when nothing was copied, receiving empty maps.
		finish(factory, source, target, nodeMap, edgeMap);
	}

	private Node3 mapNode(Graph source, Node3 sNode, Graph target, Map nodeMap)
	{
		Node3 tNode = (Node3) nodeMap.get(sNode);

		if (tNode == null)
			tNode = ModelViewManager.translateNode(context, source, sNode, target);

		return tNode;
	}
}
