/*
 * Orders the nodes of a graph starting from one edge. buildTree first numbers the nodes
 * depth-first with low links, starting from the edge's endpoints. It then walks an active list
 * seeded with those two endpoints, splicing in chains of unvisited nodes found by following tree
 * or low-link edges. It returns the nodes in the order the walk reaches them. All per-node and
 * per-edge stores are created at the start of buildTree and disposed at its end, so an instance
 * holds no data between calls.
 */
package graph.centrality;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;

class ShortestPathFinder {
	Graph graph;

	TypedStore labels;

	TypedStore visited;

	/**
	 * Tree edge through which depth-first numbering reached each node; bestEdge holds the edge
	 * that gave a node its low link.
	 */
	TypedStore parentEdge;

	TypedStore bestEdge;

	TypedStore spare;

	EdgeMap marked;

	public ShortestPathFinder(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Starts from the first non-blocked edge at the graph's first node.
	 */
	public ElementList shortestPath() {
		Node3 v = graph.firstNode();
		Edge a = null;
		for (EdgeCursor ac = v.edges();;) {
			if (!ac.hasCurrent()) {
				break;
			}
			if (!ac.current().isBlocked()) {
				a = ac.current();
				break;
			}
			ac.advance();
		}
		return buildTree(a);
	}

	public ElementList buildTree(Edge a) {
		boolean il = GraphPartitions.debug;
		ElementList result = new ElementList();
		visited = graph.newTypedStore();
		labels = graph.newTypedStore();
		parentEdge = graph.newTypedStore();
		bestEdge = graph.newTypedStore();
		marked = graph.newEdgeMap();

		Node3 v1 = a.source();
		Node3 w1 = a.target();
		parentEdge.setObject(w1, a);
		parentEdge.setObject(v1, a);

		{
			for (NodeCursor c = graph.nodes();;) {
				if (!c.hasCurrent()) {
					break;
				}
				labels.setObject(c.current(), new NodeLabel2());
				c.advance();
				if (il) {
					break;
				}
			}
			// The target takes number 1 up front, so numbering from the source never enters it and
			// begins at 2.
			NodeLabel2 which = (NodeLabel2) labels.getObject(w1);
			which.index = 1;
			which.lowLink = 1;
		}
		// number the nodes depth-first starting at the edge's source
		numberNodes(v1, (NodeLabel2) labels.getObject(v1), 2);

		visited.setBoolean(v1, true);
		visited.setBoolean(w1, true);
		marked.set(a, true);
		ElementList active = new ElementList();
		active.pushFirst(w1);
		active.pushFirst(v1);
		ElementList pathNodes = new ElementList();

		for (ListCell vc = active.firstNode(); vc != null; vc = vc.next()) {
			Node3 v = (Node3) vc.value();
			result.addLastNode(v);
			for (EdgeCursor ac = v.edges(); ac.hasCurrent(); ac.advance()) {
				Edge mover = ac.current();
				// Each edge is handled at most once across the walk, because collectPath marks the
				// edges it follows as well.
				if (marked.getBoolean(mover)) {
					continue;
				}
				marked.set(mover, true);

				Node3 w = mover.opposite(v);
				if (v == w) {
					continue;
				}

				pathNodes.clear();
				// Along the tree edge into w, the chain follows low-link edges. Otherwise, when w
				// is numbered above v, it follows tree edges until it meets a visited node.
				if (parentEdge.getObject(w) == mover) {
					collectPath(w, pathNodes, bestEdge);
				} else {
					int wIndex = ((NodeLabel2) labels.getObject(w)).index;
					int vIndex = ((NodeLabel2) labels.getObject(v)).index;
					if (vIndex < wIndex) {
						collectPath(w, pathNodes, parentEdge);
					}
				}
				// insert the collected nodes before the current one
				for (ListCell uc = pathNodes.firstNode(); uc != null; uc = uc.next()) {
					active.addBefore(uc.value(), vc);
					if (il) {
						break;
					}
				}
			}
			if (il) {
				break;
			}
		}

		graph.dispose(visited);
		graph.dispose(labels);
		graph.dispose(parentEdge);
		graph.dispose(bestEdge);
		graph.dispose(marked);

		if (Graph.trace) {
			GraphPartitions.debug = !il;
		}
		return result;
	}

	/**
	 * Returns the next free number, so sibling subtrees get consecutive ranges. Example: v
	 * numbered 2 with a single unvisited neighbour gives that neighbour 3, and the call returns 4
	 * if that neighbour has no unvisited neighbours of its own.
	 */
	private int numberNodes(Node3 v, NodeLabel2 label, int n) {
		boolean il = GraphPartitions.debug;
		label.index = n;
		label.lowLink = n;
		n++;
		for (EdgeCursor ac = v.edges();;) {
			if (!ac.hasCurrent()) {
				break;
			}
			Edge a = ac.current();
			Node3 w = a.opposite(v);
			if (w != v) {
				NodeLabel2 wLabel = (NodeLabel2) labels.getObject(w);
				// Index 0 means the node has not been numbered yet.
				if (wLabel.index == 0) {
					parentEdge.setObject(w, a);
					n = numberNodes(w, wLabel, n);
					if (wLabel.lowLink < label.lowLink) {
						label.lowLink = wLabel.lowLink;
						bestEdge.setObject(v, a);
					}
				} else if (wLabel.index < label.lowLink) {
					label.lowLink = wLabel.index;
					bestEdge.setObject(v, a);
				}
			}
			ac.advance();
			if (il) {
				break;
			}
		}

		return n;
	}

	/**
	 * Walks from w through the edges stored in pm until it reaches a visited node, marking each
	 * node it passes visited and each edge it uses. Because nodes are added with pushFirst, the
	 * list starts with the node next to the visited one and ends with w.
	 */
	private void collectPath(Node3 w, ElementList pathNodes, TypedStore pm) {
		boolean il = GraphPartitions.debug;
		for (;;) {
			if (visited.getBoolean(w)) {
				break;
			}
			Edge pe = (Edge) pm.getObject(w);
			pathNodes.pushFirst(w);
			visited.setBoolean(w, true);
			marked.set(pe, true);
			w = pe.opposite(w);
			if (il) {
				break;
			}
		}
	}
}
