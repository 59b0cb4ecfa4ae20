/*
 * Computes shortest-path edge scores into an EdgeMap. From each chosen source it runs a
 * breadth-first search over edges in both directions, counting shortest paths. It then drains the
 * visited nodes and adds each predecessor edge's share to the map. An integer mode selects the
 * variant: 1 samples sources, 2 caps the search depth, and 3 only writes seeded random values on
 * edges among the given nodes. The optional node filter is set only while computeFiltered runs.
 */
package com.welneria.obf.centrality;

import com.welneria.obf.graph.core.Edge;
import com.welneria.obf.graph.core.EdgeCursor;
import com.welneria.obf.graph.core.EdgeList;
import com.welneria.obf.graph.core.EdgeMap;
import com.welneria.obf.graph.core.Graph;
import com.welneria.obf.graph.core.Node2;
import com.welneria.obf.graph.core.NodeCursor;
import com.welneria.obf.graph.core.NodeList2;
import com.welneria.obf.graph.core.NodeMap;
import com.welneria.obf.graph.util.Factory;

import java.util.ArrayList;
import java.util.Random;

class BrandesCentrality {
	private int mode;

	private boolean pairwise;

	private int maxPathLength;

	private NodeMap nodeFilter;

	/**
	 * Fixed seed, so mode 1 samples and mode 3 edge values repeat for the same input order.
	 */
	private static final long SEED = 1234L;

	BrandesCentrality() {
		setMode(0);
		setMaxPathLength(10);
		setPairwise(false);
	}

	void computeAll(Graph graph, EdgeMap edgeMap) {
		NodeList2 sources = new NodeList2(graph.nodeCursor());
		computeFromSources(graph, sources, edgeMap);
	}

	void computeFromSources(Graph graph, NodeList2 sources, EdgeMap edgeMap) {
		if((graph.edgeCount() == 0) || sources.isEmpty()) {
			return;
		}
		// mode 3 only assigns random values to the edges between the given nodes
		if(getMode() == 3) {
			sampleEdges(graph, sources, edgeMap);
			return;
		}
		accumulateBrandes(graph, sources, edgeMap);
	}

	/**
	 * Writes value on each in- and out-edge of every accepted listed node whose other end is also
	 * accepted; that other end need not be in the list.
	 */
	protected void assignEdges(NodeList2 nodes, EdgeMap edgeMap,
			double value) {
		NodeCursor nodeCursor = nodes.nodeCursor();
		while (nodeCursor.valid()) {
			Node2 node = nodeCursor.node();
			if(accepts(node)) {
				for(Edge edge = node.firstInEdge(); edge != null; edge = edge
						.nextInEdge()) {
					Node2 neighbor = edge.opposite(node);
					if(accepts(neighbor)) {
						edgeMap.set(edge, value);
					}
				}
				for(Edge edge = node.firstOutEdge(); edge != null; edge = edge
						.nextOutEdge()) {
					Node2 neighbor = edge.opposite(node);
					if(accepts(neighbor)) {
						edgeMap.set(edge, value);
					}
				}
			}
			nodeCursor.next();
		}
	}

	void computeFiltered(Graph graph, NodeList2 sources, NodeMap nodeMap,
			EdgeMap edgeMap) {
		if((graph.numberOfNodes() == 0) || sources.isEmpty()) {
			return;
		}
		nodeFilter = nodeMap;
		computeFromSources(graph, sources, edgeMap);
		nodeFilter = null;
	}

	void setMode(int i) {
		mode = i;
	}

	int getMode() {
		return mode;
	}

	int getMaxPathLength() {
		return maxPathLength;
	}

	void setMaxPathLength(int i) {
		// Values of 1 or less are rejected, so a depth cap always allows at least two hops.
		if(i <= 1) {
			throw new IllegalArgumentException("Maximum path length must be greater than 1.");
		}
		maxPathLength = i;
	}

	boolean isPairwise() {
		return pairwise;
	}

	void setPairwise(boolean flag) {
		pairwise = flag;
	}

	protected NodeList2 sampleNodes(NodeList2 nodes) {
		// mode 1 uses a random sample of about 10 * log2(n) source nodes
		if(getMode() == 1) {
			Random random = new Random(SEED);
			NodeList2 sample = new NodeList2();
			ArrayList arrayList = new ArrayList(nodes);
			// Sample size is min(n, round(10 * log2 n)); n = 1000 gives round(99.66) = 100, while
			// n = 8 gives min(8, 30) = 8, all nodes.
			int i = Math.min(nodes.size(), (int) Math.round(Math.log(nodes.size()) / Math.log(2D) * 10.0));
			for(int j = 0; j < i; j++) {
				// Draws without replacement: the last element overwrites the picked slot and the
				// list shrinks, so no node is taken twice.
				int k = random.nextInt(arrayList.size());
				sample.add(arrayList.get(k));
				if(k == arrayList.size() - 1) {
					arrayList.remove(arrayList.size() - 1);
				}
				else {
					arrayList.set(k, arrayList.remove(arrayList.size() - 1));
				}
			}
			return sample;
		}
		else {
			return nodes;
		}
	}

	protected boolean accepts(Node2 node) {
		return nodeFilter == null || nodeFilter.value(node) > 0;
	}

	private void sampleEdges(Graph graph, NodeList2 nodes, EdgeMap edgeMap) {
		Random random = new Random(SEED);
		NodeMap marked = Factory.createBooleanNodeMap(new boolean[graph.nodeCount()]);
		NodeCursor nodeCursor = nodes.nodeCursor();
		while (nodeCursor.valid()) {
			marked.put(nodeCursor.node(), true);
			nodeCursor.next();
		}
		nodeCursor = nodes.nodeCursor();
		while (nodeCursor.valid()) {
			for(Edge edge = nodeCursor.node().firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
				if(marked.contains(edge.target())) {
					edgeMap.set(edge, random.nextDouble());
				}
			}
			// An edge with both ends listed is seen here and again as an out-edge, so it is set
			// twice and keeps the later draw.
			for(Edge inEdge = nodeCursor.node().firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
				if(marked.contains(inEdge.source())) {
					edgeMap.set(inEdge, random.nextDouble());
				}
			}
			nodeCursor.next();
		}
	}

	private void accumulateBrandes(Graph graph, NodeList2 sources, EdgeMap edgeMap) {
		NodeState states[] = new NodeState[graph.nodeCount()];
		// Scores are cleared once, so contributions from all sources add up on the same edges.
		assignEdges(sources, edgeMap, 0.0D);
		for(NodeCursor nodeCursor = sampleNodes(sources).nodeCursor(); nodeCursor.valid(); nodeCursor.next()) {
			Node2 source = nodeCursor.node();
			if(accepts(source)) {
				NodeList2 visited = new NodeList2();
				// States are rebuilt per source so counts from the previous search do not carry
				// over.
				NodeCursor initCursor = sources.nodeCursor();
				while (initCursor.valid()) {
					Node2 node = initCursor.node();
					states[node.id()] = new NodeState(node);
					initCursor.next();
				}
				NodeList2 queue = new NodeList2();
				queue.add(source);
				NodeState sourceState = states[source.id()];
				sourceState.dependency = 1.0D;
				sourceState.distance = 0;
				while (!queue.isEmpty()) {
					Node2 current = queue.take();
					visited.append(current);
					NodeState currentState = states[current.id()];
					for(EdgeCursor edgeCursor = current.edgeCursor(); edgeCursor.valid(); edgeCursor.next()) {
						Edge edge = edgeCursor.edge();
						Node2 neighbor = edge.opposite(current);
						if(accepts(neighbor)) {
							NodeState neighborState = states[neighbor.id()];
							// A negative distance marks a node not yet reached.
							if(neighborState.distance < 0) {
								neighborState.distance = currentState.distance + 1;
								// mode 2 does not expand paths beyond the maximum path length
								if(getMode() != 2 || neighborState.distance <= getMaxPathLength()) {
									queue.add(neighborState.getNode());
								}
							}
							// Each edge from a node one level closer adds that node's path count
							// and is kept as a predecessor edge.
							if(neighborState.distance == currentState.distance + 1) {
								neighborState.dependency += currentState.dependency;
								neighborState.predecessors.add(edge);
							}
						}
					}
				}
				while (!visited.isEmpty()) {
					Node2 current = visited.take();
					NodeState currentState = states[current.id()];
					for(EdgeCursor edgeCursor = currentState.predecessors.edgeCursor(); edgeCursor.valid(); edgeCursor.next()) {
						Edge edge = edgeCursor.edge();
						Node2 predecessor = edge.opposite(current);
						NodeState predecessorState = states[predecessor.id()];
						if(isPairwise()) {
							// Pairwise mode adds (pathCount + 1) times the predecessor's path
							// count without dividing; a leaf with pathCount 0 and a predecessor of
							// count 1 adds 1.
							double increment = currentState.pathCount + 1.0D;
							predecessorState.pathCount += increment;
							double weighted = increment * predecessorState.dependency;
							edgeMap.set(edge, edgeMap.getDouble(edge) + weighted);
							continue;
						}
						double share = 0.0D;
						// The current node's pathCount plus one is split among predecessors by
						// their path counts; a node with count 2 from two predecessors of count 1
						// gives each edge 0.5.
						if(currentState.dependency > 0.0D) {
							share = (currentState.pathCount + 1.0D) * predecessorState.dependency / currentState.dependency;
						}
						predecessorState.pathCount += share;
						edgeMap.set(edge, edgeMap.getDouble(edge) + share);
					}
				}
			}
		}
	}

	/**
	 * Per-source search state for one node: dependency counts shortest paths, pathCount gathers
	 * shares, and distance starts at Integer.MIN_VALUE as the unreached sentinel.
	 */
	private static class NodeState {
		private final EdgeList predecessors;

		private final Node2 node;

		private double pathCount;

		private double dependency;

		private int distance;

		Node2 getNode() {
			return node;
		}

		NodeState(Node2 owner) {
			node = owner;
			pathCount = 0.0D;
			dependency = 0.0D;
			distance = 0x80000000;
			predecessors = new EdgeList();
		}

	}

}
