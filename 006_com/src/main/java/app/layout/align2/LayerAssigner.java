package app.layout.align2;

import app.curve.segment.Dispatcher;
import app.curve.segment.ElementLookup;
import app.curve.segment.LayoutContext;
import app.curve.segment.SegmentView;
import app.curve.segment.Solver;
import app.layout.LayoutGraph;
import app.layout.PortConstraintKeys;
import app.linked.DataAcceptor;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.ListCell;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.GraphPartitions;
import graph.centrality.NodeOrdering;
import graph.centrality.SpanningTrees;
import graph.centrality.SubgraphSplitter;
import graph.centrality.TopologicalOrder;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;
import graph.transform.NumberUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Assigns the nodes of a graph to layers: starts from an ordering of the nodes
 * and then moves each node towards its neighbours as far as the occupancy of
 * the layers allows.
 */

public class LayerAssigner implements Solver, Pass {

	private boolean enabled = true;

	/**
	 * @return whether computeLayers uses the single pass instead of the repeated compacted passes
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Chooses between the single pass and the repeated compacted passes.
	 */
	public void setEnabled(boolean i) {
		enabled = i;
	}

	/**
	 * Occupancy at which a layer counts as full: nodes in the layer plus edges crossing it plus
	 * edge groups spanning it. With zero or less, every layer is full and a node stops only where
	 * the split test in the move loops holds.
	 */
	int spacing = 5;

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int i) {
		spacing = i;
	}

	/**
	 * Single layering pass; the layers are compacted at the end.
	 */
	private int assignLayers(LayoutGraph graph, TypedStore layers, EdgeList histedges) {

		int height = 0;

		GraphRemover context = new GraphRemover(graph);

		// hide the group nodes while layering
		LayoutContext context2 = (LayoutContext) graph.getDataProvider("groupingSupport").get(graph);

		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 node = it.node();
			if (context2.isGroupNode(node)) {

				context.removeNode(node);

			}
		}

	    // add a dummy root
		Node3 root = null;
		// chain nodes with no incoming edges to the new root
		root = graph.createNode();
		// The root is created before this loop, so it is skipped here. Afterwards it is the only
		// visible node without an incoming edge, which makes it the first node assignOrder
		// numbers.
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 node = it.node();
			if (node != root && node.inDegree() == 0) {
				graph.createEdge(root, node);
			}
		}

		if (!flipped) {

			assignOrder(graph, layers, root);

			// pass over the nodes without effect
			for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
				it.node();
			}
			// assignOrder gives each numbered node a distinct layer from 0 to nodeCount()-1, root
			// included, so nodeCount()+1 bounds every layer index used below.
			height = graph.nodeCount() + 1;

		} else {

		AbstractRouter sorter = new AbstractRouter();
		graph.setCenter(root, 0.0, -Double.MAX_VALUE);
		height = sorter.computeLayers(graph, layers, histedges);

		}

		TypedStore subgraphsIn = DataFactory.createIntMap(new int[graph.nodeCount()]);
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {

			// highest layer among the node and its successors
			assignLevel(subgraphsIn, it.node(), layers);

		}

		TypedStore branchcount = DataFactory.createIntMap(new int[graph.nodeCount()]);
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 next = it.node();
			// number of nodes reachable from the node
			branchcount.setInt(next, GraphPartitions.expandForward(graph, new ElementList(next), Integer.MAX_VALUE).size());
		}

		AssistantPlacer ordercomparator = new AssistantPlacer(this, layers, branchcount);
		// Nodes are moved one at a time in this order, and each move changes the occupancy seen by
		// the nodes after it, so the comparator decides the result.
		ElementList layeringKnot = new ElementList(graph.getNodeArray());
		layeringKnot.sort(ordercomparator);

		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
		DataProvider targetGroups = graph.getDataProvider(PortConstraintKeys.targetGroupKey);

		// move each node upwards towards its predecessors while the layers allow it
		while (!layeringKnot.isEmpty()) {

			Node3 maxIt = layeringKnot.popNode();
			Edge maxIt_kids = maxIt.firstInEdge();
			// count nodes and crossing edges per layer
			int[] layer_edgecount = new int[height];
			// Occupancy is rebuilt for every popped node because the previous moves changed it.
			NodeCursor lay = graph.nodes();
			while (lay.ok()) {
				layer_edgecount[layers.getInt(lay.node())] += 1;
				lay.next();
			}
			EdgeCursor linkIt = graph.edges();
			while (linkIt.ok()) {

				Edge link = linkIt.edge();
				// When both group providers exist, an edge whose source group and target group are
				// the same object, including both null, is skipped here. Only non-null equal
				// groups are then counted, once per group, through collectGroupBounds. Edges
				// leaving the dummy root are never counted.
				Node3 source = link.source();
				// edges that do not stay within one group occupy the layers between their ends
				if (source != root && (sourceGroups == null || targetGroups == null
						|| sourceGroups.get(link) != targetGroups.get(link)
						&& (sourceGroups.get(link) == null || !sourceGroups.get(link).equals(targetGroups.get(link)))))
				{
					// Only the layers strictly between the ends count. An edge from layer 2 to
					// layer 5 adds one to layers 3 and 4, and an edge between adjacent layers adds
					// nothing.
					int lower_it = Math.min(layers.getInt(link.source()), layers
							.getInt(link.target())) + 1;
					int upper_it = Math.max(layers.getInt(link.source()), layers
							.getInt(link.target())) - 1;
					for (int layerin = lower_it; layerin <= upper_it; layerin++)
						layer_edgecount[layerin] += 1;
				}

				linkIt.next();
			}

			// each edge group occupies the layers it spans
			int minpos;
			int maxpos;
			Map ranges = new HashMap();

			// A group adds one per layer of its whole range, however many of its edges cross that
			// layer.
			collectGroupBounds(graph, layers, ranges);

			for (Iterator rangeSetIterator = ranges.entrySet().iterator(); rangeSetIterator
					.hasNext();) {

				Map.Entry rangeSet = (Map.Entry) rangeSetIterator.next();
				int[] rangeBounds = (int[]) rangeSet.getValue();
				minpos = rangeBounds[0];
				maxpos = rangeBounds[1];

				for (int layerin = minpos; layerin <= maxpos; layerin++)
					layer_edgecount[layerin] += 1;
			}

			int spread = getSpacing();
			// lowest layer still above the node: the highest layer of its predecessors
			int IA = -1;
			// A node without predecessors keeps IA at -1 and may rise to layer 0.
			while (maxIt_kids != null) {
				IA = Math.max(layers.getInt(maxIt_kids
						.source()), IA);
				maxIt_kids = maxIt_kids.nextInEdge();
			}
			// The node rises one layer per step and never reaches a predecessor's layer. The
			// second half of the test can only be true through isSplitSource, so the loop stops
			// where the layer is full and the node has a single predecessor that is the root or
			// that has several successors at or below the node's layer.
			for (int candlayer = layers.getInt(maxIt) - 1; candlayer > IA; candlayer--) {

				// stop at a full layer where the node splits off
				if (layer_edgecount[candlayer] >= spread &&
						(layer_edgecount[candlayer] < spread || isSplitSource(maxIt,
								layers, root)))
					break;

				layers.setInt(maxIt, candlayer);
			}

		}

		// The upward pass only lowers layer numbers, so height still bounds every index.
		assignGreedyLayers(graph, layers, height, root);
		height = 0;

		// remove the dummy root and shift all layers up by one
		if (root != null) {
			graph.removeNode(root);

			for (NodeCursor it2 = graph.nodes(); it2.ok(); it2.next()) {
				Node3 node = it2.node();
				layers.setInt(node, layers.getInt(node) - 1);
			}
		}

		for (NodeCursor it2 = graph.nodes(); it2.ok(); it2
				.next()) {
			height = Math.max(height, layers.getInt(it2
					.node()));
		}

		// close the gaps between used layers
		height = assignPositions(graph, layers, layers);

		context.flushPending();

		return height + 1;

	}

	/**
	 * Stores the highest layer among the node and its direct successors.
	 */
	private void assignLevel(TypedStore subgraphsIn, Node3 subgraph1, DataProvider layers) {

		int currentlevel = layers.getInt(subgraph1);
		for (Edge edge = subgraph1.firstOutEdge(); edge != null; edge = edge
				.nextOutEdge())
			currentlevel = Math.max(currentlevel, layers.getInt(edge.target()));

		subgraphsIn.setInt(subgraph1, currentlevel);
	}


	/**
	 * Whether the node has a single predecessor that is the root or that has
	 * more than one successor at the node's layer or below it.
	 */
	private boolean isSplitSource(Node3 node, TypedStore layers, Node3 root) {

		// For example, with a single predecessor P whose successors lie at layers 3 and 4 and the
		// node at layer 3, the count is 2 and the node splits off.
		if (node.inDegree() == 1) {
			Node3 neighb = node.firstInEdge().source();
			if (neighb == root) return true;

			int upperlevel = layers.getInt(node);
			int cnt = 0;
			for (Edge histedge = neighb.firstOutEdge(); histedge != null; histedge = histedge.nextOutEdge()) {
				if (layers.getInt(histedge.target()) >= upperlevel)
					cnt++;
			}
			if (cnt > 1) return true;
		}

		return false;
	}

	/**
	 * Whether the node has a single successor that is the root or that has
	 * more than one predecessor at the node's layer or above it.
	 */
	private boolean isSplitTarget(Node3 node, TypedStore layers, Node3 root) {

		if (node.outDegree() == 1) {
			Node3 neighb = node.firstOutEdge().target();
			if (neighb == root) return true;

			int lowerlevel = layers.getInt(node);
			int cnt = 0;
			for (Edge histedge = neighb.firstInEdge(); histedge != null; histedge = histedge.nextInEdge()) {
				if (layers.getInt(histedge.source()) <= lowerlevel)
					cnt++;
			}
			if (cnt > 1) return true;
		}

		return false;
	}

	boolean flipped = false;

	/**
	 * Chooses the AbstractRouter layering instead of the node ordering for the single pass.
	 */
	public void setFlipped(boolean f) {
		flipped = f;
	}

	/**
	 * Hides all edges except a spanning tree whose edge weights depend on the
	 * size of the source groups.
	 */
	private void pruneEdges(LayoutGraph graph, GraphRemover context) {
		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
		// These chain edges are removed from the graph itself, not hidden through context.
		EdgeList spanningchainlist = GraphPartitions.componentChain(graph);

		// count the nodes per source group
		Map homies = new HashMap();
		for (NodeCursor it3 = graph.nodes(); it3.ok(); it3
				.next()) {
			Node3 node = it3.node();
			Object key = (sourceGroups != null) ? sourceGroups.get(node) : null;
			if (key != null) {
				Integer homie = (Integer) homies.get(key);
				if (homie == null)
					homies.put(key, (new Integer(1)));
				else
					homies.put(key, (new Integer(homie.intValue() + 1)));
			}
		}

		// weight the edges of grouped nodes by the inverse group size
		EdgeMap weights = DataFactory.createEdgeMap();
		// An edge takes 1/size of a grouped endpoint's source group, so 0.25 for a group of four
		// nodes. If both endpoints are grouped, the endpoint visited later decides. Edges without
		// a grouped endpoint get no value here.
		for (NodeCursor it3 = graph.nodes(); it3.ok(); it3
				.next()) {
			Node3 node = it3.node();
			if (sourceGroups != null) {
				// The break makes this loop run at most once. It acts as a test for a non-null
				// key.
				for (Object key = sourceGroups.get(node); key != null;) {
					Integer tristes = (Integer) homies.get(key);
					EdgeCursor it4 = node.edges();
					while (it4.ok()) {
						Edge edge = it4.edge();
						if (tristes != null)
							weights.setDouble(edge, 1.0 / tristes.doubleValue());
						else
							weights.setDouble(edge, 1.0);
						it4.next();
					}
					break;
				}
			}
		}
		// The tree is computed before the chain edges are removed, so it may still list edges that
		// are gone. The loop below drops those.
		EdgeList mossSpanningTree = SpanningTrees.spanningTree(graph, weights);

		while (!spanningchainlist.isEmpty()) {
			graph.removeEdge(spanningchainlist.popEdge());
		}

		// drop tree edges that are no longer part of the graph
		for (EdgeCursor it = mossSpanningTree.edges(); it.ok(); it.next()) {
			Edge e = it.edge();
			if (e.getGraph() == null) {
				mossSpanningTree.removeAt(it);
			}
		}

		// hide all edges outside the tree
		EdgeList remainpaths = new EdgeList(graph.edges());
		remainpaths.removeAll(mossSpanningTree);

		context.removeEdges(remainpaths);

	}

	/**
	 * Collects per group key the range of layers (minpos, maxpos) strictly
	 * between the ends of the edges whose source and target group match.
	 */
	private void collectGroupBounds(Graph graph, DataProvider layers, Map ranges) {

		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
		DataProvider targetGroups = graph.getDataProvider(PortConstraintKeys.targetGroupKey);

		for (EdgeCursor edges = graph.edges(); edges.ok(); edges
				.next()) {

			Edge edge = edges.edge();
			if (sourceGroups != null && targetGroups != null)
				if (targetGroups.get(edge) != null &&
						targetGroups.get(edge).equals(sourceGroups.get(edge))) {
					Object key = targetGroups.get(edge);

					// Example: group edges 1→4 and 2→6 give the range [2,5]. A single edge between
					// adjacent layers leaves minpos above maxpos, so no layer is counted.
					int[] range = (int[]) ranges.get(key);
					if (range == null) {
						range = new int[] { Integer.MAX_VALUE, Integer.MIN_VALUE };
						ranges.put(key, range);
					}
					range[0] = Math.min(range[0], layers.getInt(
							edge.source()) + 1);
					range[0] = Math.min(range[0], layers.getInt(
							edge.target()) + 1);
					range[1] = Math.max(range[1], layers.getInt(
							edge.source()) - 1);
					range[1] = Math.max(range[1], layers.getInt(
							edge.target()) - 1);
				}
		}
	}

	/**
	 * Assigns the number of nodes below and including a node
	 * as metrix into the layers store.
	 */
	private static void assignSubtreeSizes(Graph graph, TypedStore layers) {
		computeSubtreeSize(SubgraphSplitter.findRoot(graph), layers);
	}

	/**
	 * Computes the subtree size of the node and of all nodes below it,
	 * stores them and returns the size of the node's subtree.
	 */
	private static int computeSubtreeSize(Node3 node, TypedStore layers) {

		// The size is exact only on a tree, as after pruneEdges. With shared successors, a node is
		// counted once per path into it.
		int leth = 1;
		for (Edge histedge = node.firstOutEdge(); histedge != null; histedge = histedge.nextOutEdge())
			leth = leth + computeSubtreeSize(histedge.target(), layers);

		layers.setInt(node, leth);

		return leth;
	}

	/**
	 * Works on a copy of the graph and stores for each node its out-degree
	 * plus the number of predecessor marks it had to update.
	 */
	private static void assignLevelsByCopy(Graph graph, TypedStore layers) {

		// a copy of the graph and mappings from the original nodes to their copies
		Graph work = new Graph();
		TypedStore m_from_original = graph.createNodeMap();
		TypedStore m_to_work = work.createNodeMap();
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 node = it.node();
			Node3 copy = work.createNode();
			m_from_original.setObject(node, copy);
			m_to_work.setObject(node, copy);
		}

		for (EdgeCursor it = graph.edges(); it.ok(); it.next()) {
			Edge edge = it.edge();
			work.createEdge((Node3) m_from_original
					.get(edge.source()), (Node3) m_from_original
					.get(edge.target()));
		}
		NodeOrdering.reorder(work);

		TypedStore level = work.createNodeMap();
		for (NodeCursor it = work.nodes(); it.ok(); it.next())
			level.setInt(it.node(), -1);

		for (NodeCursor it = work.nodes(); it.ok(); it.next()) {
			Node3 current = it.node();
			int currentlevel = current.index();
			int actlevel = current.outDegree();
			for (Edge histedge = current.firstOutEdge(); histedge != null; histedge = histedge.nextOutEdge())
				level.setInt(histedge.target(), current.index());
			for (Edge outedge = current.firstOutEdge(); outedge != null; outedge = outedge.nextOutEdge()) {
				outedge.target();
				for (Edge histedge = current.firstInEdge(); histedge != null; histedge = outedge.nextInEdge()) {
					Node3 source = histedge.source();
					boolean alreadyChecked = (level.getInt(source) == currentlevel);
					if (!alreadyChecked) {
						level.setInt(source, currentlevel);
						actlevel++;
					}
				}
			}
			layers.setInt(m_to_work.get(current), actlevel);
		}
	}

	/**
	 * Counts the nodes below the node and its unplaced group siblings, plus
	 * the unplaced predecessors of these nodes.
	 */
	int countSubtreeNodes(Graph graph, Node3 node, boolean[] reachinglayer) {

		int size = 0;
		boolean[] shadow = new boolean[graph.nodeCount()];

		ElementList monkids = collectCandidates(graph, node, reachinglayer);

		// The shadow marks are shared, so a node reachable from several candidates is counted
		// once.
		for (NodeCursor it3 = monkids.cursor(); it3.ok(); it3.next())
			size += countReachable(it3.node(), shadow);

		// placed nodes count as reached
		for (NodeCursor it3 = graph.nodes(); it3.ok(); it3
				.next()) {
			Node3 node2 = it3.node();
			if (reachinglayer[node2.index()])
				shadow[node2.index()] = true;
		}

		// nodes that are placed or reached
		boolean[] pocalypto = new boolean[graph.nodeCount()];
		for (int j = 0; j < shadow.length; j++)
			pocalypto[j] = (reachinglayer[j] || shadow[j]);
		boolean[] visited = new boolean[graph.nodeCount()];

		// count the unplaced predecessors of the reached nodes
		for (NodeCursor it3 = graph.nodes(); it3.ok(); it3
				.next()) {
			Node3 node2 = it3.node();
			if (shadow[node2.index()]) {
				size += countReachableExcluding(node2,
						pocalypto, visited);
				for (int j = 0; j < visited.length; j++)
					pocalypto[j] = (pocalypto[j] || visited[j]);
			}
		}

		return size;
	}

	/**
	 * The node and, if it has a single incoming edge, the unplaced targets of the
	 * other edges of that source which are in the same source group.
	 */
	private ElementList collectCandidates(Graph graph, Node3 node, boolean[] reachinglayer) {

		ElementList brood = new ElementList(node);
		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);


		// Group keys are compared by reference here.
		if (sourceGroups != null && node.inDegree() == 1) {

			Edge incoming = node.firstInEdge();
			Object key = sourceGroups.get(incoming);
			for (Edge histedge = incoming.source().firstOutEdge();
					histedge != null; histedge = histedge.nextOutEdge()) {

				if (histedge != incoming && sourceGroups.get(histedge) == key)
					if (!reachinglayer[histedge.target().index()])
						brood.add(histedge.target());

			}

		}
		return brood;
	}

	/**
	 * Marks the node and its successors and returns how many were newly marked.
	 */
	private int countReachable(Node3 node, boolean[] reached) {

		int size = 0;
		// A node is marked before its successors are visited, so each node is counted once and a
		// cycle ends the recursion.
		if (!reached[node.index()]) {

			size++;
			reached[node.index()] = true;

		}

		for (Edge histedge = node.firstOutEdge();
				histedge != null; histedge = histedge.nextOutEdge())
			if (!reached[histedge.target().index()])
				size += countReachable(histedge.target(), reached);

		return size;
	}

	/**
	 * Marks the node and its predecessors in pocalypto, skipping nodes set in
	 * reached, and returns how many were newly marked.
	 */
	private int countReachableExcluding(Node3 node, boolean[] reached, boolean[] pocalypto) {

		int size = 0;
		if (!pocalypto[node.index()]) {

			size++;
			pocalypto[node.index()] = true;

		}

		for (Edge histedge = node.firstInEdge();
				histedge != null; histedge = histedge.nextInEdge()) {
			if (!reached[histedge.source().index()] && !pocalypto[histedge
					.source().index()])
				size += countReachableExcluding(histedge.source(), reached, pocalypto);
		}

		return size;
	}

	/**
	 * Numbers the nodes in a topological order; among the ready nodes the one
	 * with the smallest count is taken, blocked nodes first.
	 */
	private void assignOrder(Graph graph, TypedStore layers, Node3 root) {

		int[] fanout = new int[graph.edgeCount()];
		ElementList handedge = new ElementList();

		// nodes that are already numbered
		boolean[] reachinglayer = new boolean[graph.nodeCount()];

		int j = 0;

		// remaining in-degree per node; nodes without predecessors are ready
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 kid = it.node();
			int retino = kid.inDegree();
			fanout[kid.index()] = retino;
			if (retino == 0) {
				handedge.add(kid);
			}
		}
		// Nodes on a cycle never reach remaining in-degree zero. They get no number and keep their
		// previous layer.
		while (!handedge.isEmpty()) {
			ListCell useblastnode = null;
			int useblastjump = Integer.MAX_VALUE;
			for (ListCell retries = handedge.firstCell(); retries != null; retries = retries.succ()) {
				Node3 kid = (Node3) retries.getInfo();

				int retry = countSubtreeNodes(graph, kid, reachinglayer);
				boolean notsingular = isBlockedBy(graph, kid, reachinglayer, root);
				// Subtracting the node count favours blocked nodes over unblocked ones in the
				// search for the smallest count.
				if (notsingular) retry -= graph.nodeCount();

				// The strict comparison keeps the earliest cell among equal counts.
				if (retry < useblastjump) {
					useblastjump = retry;
					useblastnode = retries;
				}
			}

			// This is always set: the list is not empty and every count is below
			// Integer.MAX_VALUE.
			Node3 kid = (Node3) useblastnode.getInfo();

			handedge.removeCell(useblastnode);
			kid.index();

			for (Edge histedge = kid.firstOutEdge(); histedge != null; histedge = histedge.nextOutEdge()) {
				Node3 ring = histedge.target();
				fanout[ring.index()] -= 1;
				if (fanout[ring.index()] == 0) {
					handedge.add(ring);
				}
			}

			// The node is marked as numbered only after its successors are released, so the counts
			// of the next round see it as placed.
			reachinglayer[kid.index()] = true;
			layers.setInt(kid, j);
			j++;
		}
	}

	/**
	 * Whether the node is a predecessor of an unnumbered node that is the
	 * target of an edge from a numbered node other than the root.
	 */
	private boolean isBlockedBy(Graph graph, Node3 kid, boolean[] reach, Node3 root) {

		for (EdgeCursor edges = graph.edges(); edges.ok(); edges.next()) {
			Edge edge = edges.edge();
			if (edge.source() != root)
				if (reach[edge.source().index()])
					if (!reach[edge.target().index()])
					{
						// A fresh array is needed per edge, because the marks decide membership
						// for this edge's target alone.
						boolean[] reachongard = new boolean[graph.nodeCount()];
						Node3 captain = edge.target();
						countReachableExcluding(captain, reach, reachongard);
						if (reachongard[kid.index()]) return true;
					}
		}

		return false;
	}

	/**
	 * Moves each node downwards towards its successors while the layers allow it.
	 */
	private void assignGreedyLayers(Graph graph, TypedStore layers, int layers_count, Node3 root) {

		AssistantOrder lowfst = new AssistantOrder(this, layers);
		ElementList layeringKnot = new ElementList(graph.getNodeArray());
		layeringKnot.sort(lowfst);

		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
		DataProvider targetGroups = graph.getDataProvider(PortConstraintKeys.targetGroupKey);

		while (!layeringKnot.isEmpty()) {

			Node3 maxIt = layeringKnot.popNode();
			Edge maxIt_kids = maxIt.firstOutEdge();
			// count nodes and crossing edges per layer
			int[] layer_edgecount = new int[layers_count];
			for (NodeCursor lay = graph.nodes(); lay.ok(); lay.next())
				layer_edgecount[layers.getInt(lay.node())] += 1;
			for (EdgeCursor linkIt = graph.edges(); linkIt.ok(); linkIt.next()) {

				Edge link = linkIt.edge();
				Node3 source = link.source();
				// edges that do not stay within one group occupy the layers between their ends
				if (source != root && (sourceGroups == null || targetGroups == null
						|| sourceGroups.get(link) != targetGroups.get(link)
						&& (sourceGroups.get(link) == null || !sourceGroups.get(link).equals(targetGroups.get(link))))) {
					int lower_it = Math.min(layers.getInt(link.source()), layers
							.getInt(link.target())) + 1;
					int upper_it = Math.max(layers.getInt(link.source()), layers
							.getInt(link.target())) - 1;
					for (int layerin = lower_it; layerin <= upper_it; layerin++) {
						layer_edgecount[layerin] += 1;
					}
				}

			}

			// each edge group occupies the layers it spans
			int minpos;
			int maxpos;
			Map ranges = new HashMap();
			collectGroupBounds(graph, layers, ranges);
			for (Iterator rangeSetIterator = ranges.entrySet().iterator(); rangeSetIterator
					.hasNext();) {

				Map.Entry rangeSet = (Map.Entry) rangeSetIterator.next();
				int[] rangeBounds = (int[]) rangeSet.getValue();
				minpos = rangeBounds[0];
				maxpos = rangeBounds[1];

				for (int layerin = minpos; layerin <= maxpos; layerin++)
					layer_edgecount[layerin] += 1;
			}

			int spread = getSpacing();
			// lowest layer of the successors
			int CIA = Integer.MAX_VALUE;
			// CIA stays at Integer.MAX_VALUE for a node without successors.
			while (maxIt_kids != null) {
				CIA = Math.min(layers.getInt(maxIt_kids
						.target()), CIA);
				maxIt_kids = maxIt_kids.nextOutEdge();
			}
			// nodes without successors stay where they are
			if (CIA < Integer.MAX_VALUE) {
				// This mirrors the upward loop. The node sinks one layer per step above its
				// highest successor, and it stops only where the layer is full and isSplitTarget
				// holds.
				for (int candlayer = layers.getInt(maxIt) + 1; candlayer < CIA; candlayer++) {

					// stop at a full layer where the node joins in
					if (layer_edgecount[candlayer] >= spread &&
							(layer_edgecount[candlayer] < spread ||
									isSplitTarget(maxIt, layers, root)))
						break;

					layers.setInt(maxIt, candlayer);
				}
			}

		}

	}

	/**
	 * Closes the gaps between the used layers and writes the compacted layers
	 * to position.
	 *
	 * @return the number of layers after compaction
	 */
	private int assignPositions(Graph graph, DataProvider layers, DataAcceptor position) {

		if (graph.isEmpty()) return 0;

		Node3[] orderer = graph.getNodeArray();
		NumberUtil.sort(orderer, NumberUtil.createNodeComparator(layers));

		// Example: layers 0, 0, 2, 5 become 0, 0, 1, 2, and 3 is returned. The lowest used layer
		// always maps to 0.
		int maxA = layers.getInt(orderer[0]);
		int rank = maxA;
		int levela = maxA;
		for (int j = 0; j < orderer.length; j++) {

			int levelb = layers.getInt(orderer[j]);

			if (levelb - rank > 1) levela = levela + (levelb - rank) - 1;

			position.setInt(orderer[j], levelb - levela);

			rank = levelb;
		}

		return rank - levela + 1;
	}

	public int computeLayers(LayoutGraph graph, TypedStore layers, EdgeList histedges) {
		if (enabled) {

			return assignLayers(graph, layers, histedges);

		} else {

			return assignLayersCompacted(graph, layers, histedges);

		}

	}

	/**
	 * Repeats the compacted pass as long as it lowers the number of layers.
	 *
	 * @return the number of layers of the last pass
	 */
	private int assignLayersCompacted(LayoutGraph graph, TypedStore layers, EdgeList histedges) {

		// Every compacted pass starts from the layers of the previous pass. Since the count must
		// drop strictly to continue, the loop ends. The stored layers are those of the last pass,
		// whose count is not below the one before.
		int longerList = computeLayersPass(graph, layers, histedges, false);
		int HO = computeLayersPass(graph, layers, histedges, true);

		while (longerList > HO) {
			longerList = HO;
			HO = computeLayersPass(graph, layers, histedges, true);
		}

		return HO;
	}

	/**
	 * One layering pass; without compacted the layers start from a reversed
	 * topological order, with compacted from the given layers.
	 *
	 * @return the highest layer plus one
	 */
	public int computeLayersPass(LayoutGraph graph, TypedStore layers, EdgeList histedges,
			boolean compacted) {

		int layers_count = 0;

		GraphRemover context = new GraphRemover(graph);


		// hide the group nodes while layering
		LayoutContext context2 = (LayoutContext) graph.getDataProvider("groupingSupport").get(graph);

		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
			Node3 node = it.node();
			if (context2.isGroupNode(node)) {

				context.removeNode(node);

			}
		}

		EdgeMap weights = DataFactory.createEdgeMap();
		// add a dummy root
		Node3 root = null;
		// chain nodes with no incoming edges to the new root
			root = graph.createNode();
			for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
				Node3 node = it.node();
				if (node != root && node.inDegree() == 0) {
					weights.setBool(graph.createEdge(root, node), true);
				}
			}
		pruneEdges(graph, context);

		// number of nodes in each subtree
		TypedStore histlengths = DataFactory.createIntMap(new int[graph.nodeCount()]);
		// Needs the pruned tree and a single root reachable from all nodes, which the dummy root
		// gives.
		assignSubtreeSizes(graph, histlengths);

		// order the edges by the subtree sizes
		graph.sortEdges(null, NumberUtil.createEdgeComparator(histlengths));

		context.flushEdges();

		if (!compacted) {

			// Each node gets its own layer, so layers_count ends at the node count.
			ElementList allkidsSmotheredInWeightsInHoles = TopologicalOrder.orderedNodes(graph);

			allkidsSmotheredInWeightsInHoles.reverse();

			for (NodeCursor fcntrlr = allkidsSmotheredInWeightsInHoles.cursor(); fcntrlr.ok(); fcntrlr.next()) {
				Node3 current = fcntrlr.node();
				layers.setInt(current, layers_count);

				layers_count++;
			}
		} else {

			// The root gets -1 and then 0 from the shift below. The previous pass left the other
			// layers one lower, and the shift undoes that.
			layers.setInt(root, -1);

			// shift all layers down by one so that the root takes layer 0
			layers_count = 0;
			for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {
				layers.setInt(it.node(), layers.getInt(it
						.node()) + 1);
				layers_count = Math.max(layers_count, layers.getInt(it
						.node()));
			}
			layers_count++;

		}

		TypedStore subgraphsIn = DataFactory.createIntMap(new int[graph.nodeCount()]);
		for (NodeCursor it = graph.nodes(); it.ok(); it.next()) {

			// highest layer among the node and its successors
			assignLevel(subgraphsIn, it.node(), layers);

		}

		AssistantTask comparator = new AssistantTask(this, layers, histlengths);
		ElementList layeringKnot = new ElementList(graph.getNodeArray());
		layeringKnot.sort(comparator);

		DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.sourceGroupKey);
		DataProvider targetGroups = graph.getDataProvider(PortConstraintKeys.targetGroupKey);

		// move each node upwards towards its predecessors while the layers allow it
		while (!layeringKnot.isEmpty()) {

			Node3 maxIt = layeringKnot.popNode();
			Edge maxIt_kids = maxIt.firstInEdge();
			// count nodes and crossing edges per layer
			int[] layer_edgecount = new int[layers_count];
			// layers_count is one above the highest layer, so every node layer and every span
			// between edge ends fits the array.
			for (NodeCursor lay = graph.nodes(); lay.ok(); lay.next())
				layer_edgecount[layers.getInt(lay.node())] += 1;
			for (EdgeCursor linkIt = graph.edges(); linkIt.ok(); linkIt.next()) {

				Edge link = linkIt.edge();
				Node3 source = link.source();
				// edges that do not stay within one group occupy the layers between their ends
				if (source != root && (sourceGroups == null || targetGroups == null
						|| sourceGroups.get(link) != targetGroups.get(link)
						&& (sourceGroups.get(link) == null || !sourceGroups.get(link).equals(targetGroups.get(link)))))
				{
					int lower_it = Math.min(layers.getInt(link.source()), layers
							.getInt(link.target())) + 1;
					int upper_it = Math.max(layers.getInt(link.source()), layers
							.getInt(link.target())) - 1;
					for (int layerin = lower_it; layerin <= upper_it; layerin++)
						layer_edgecount[layerin] += 1;
				}

			}

			// each edge group occupies the layers it spans
			int minpos;
			int maxpos;
			Map ranges = new HashMap();

			collectGroupBounds(graph, layers, ranges);

			for (Iterator rangeSetIterator = ranges.entrySet().iterator(); rangeSetIterator
					.hasNext();) {

				Map.Entry rangeSet = (Map.Entry) rangeSetIterator.next();
				int[] rangeBounds = (int[]) rangeSet.getValue();
				minpos = rangeBounds[0];
				maxpos = rangeBounds[1];

				for (int layerin = minpos; layerin <= maxpos; layerin++)
					layer_edgecount[layerin] += 1;
			}

			int spread = getSpacing();
			// lowest layer still above the node: the highest layer of its predecessors
			int IA = -1;
			while (maxIt_kids != null) {
				IA = Math.max(layers.getInt(maxIt_kids
						.source()), IA);
				maxIt_kids = maxIt_kids.nextInEdge();
			}
			for (int candlayer = layers.getInt(maxIt) - 1; candlayer > IA; candlayer--) {

				// stop at a full layer where the node splits off
				if (layer_edgecount[candlayer] >= spread &&
						(layer_edgecount[candlayer] < spread || isSplitSource(maxIt,
								layers, root)))
					break;

				layers.setInt(maxIt, candlayer);
			}

		}
		layers_count = 0;

		// remove the dummy root and shift all layers up by one
		if (root != null) {
			graph.removeNode(root);

			for (NodeCursor it2 = graph.nodes(); it2.ok(); it2.next()) {
				Node3 node = it2.node();
				layers.setInt(node, layers.getInt(node) - 1);
			}
		}

		context.flushPending();

		// The moves may have left the top layers empty, so the count is taken from the final
		// layers.
		for (NodeCursor it2 = graph.nodes(); it2.ok(); it2.next()) {
			layers_count = Math.max(layers_count, layers.getInt(it2
					.node()));
		}
		layers_count++;

		return layers_count;

	}


	/**
	 * Whether at least minA nodes are in layer levell.
	 */
	private boolean hasAtLeastAtLevel(Graph graph, DataProvider layers, int levell, int minA) {

		int count = 0;
		for (NodeCursor it2 = graph.nodes(); it2.ok(); it2.next())
			if (layers.getInt(it2.node()) == levell)
				count++;

		return count >= minA;
	}

	public void solve(LayoutGraph graph, SegmentView rippleatude, ElementLookup phriquides) {

		new Dispatcher(this).dispatch(graph, rippleatude, phriquides);

	}

}
