/*
 * Builds a grouped view of a graph for circular layout. The class is itself a graph: each of its
 * nodes stands for a group of nodes of the wrapped graph, and each of its edges bundles the
 * original edges that run between two groups. layoutWithMode first forms the groups, by a
 * data-provider key, by ComponentCounter colors or by GraphPartitions blocks; then
 * buildNodeGroups, prepareRemovedEdges and assignEdgeGroups record which original nodes and edges
 * each group touches, and layoutFromRoot picks a root group for SubgraphSplitter.
 * computeChildOrder later numbers nodes per component along a critical path and stores those
 * numbers as edge weights, and cleanup removes helper edges and frees the maps held on the wrapped
 * graph.
 */
package app.graph.layout;

import app.layout.SimpleGraph;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.ElementList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.centrality.ComponentCounter;
import graph.centrality.GraphPartitions;
import graph.centrality.GraphPaths;
import graph.centrality.Partitioner;
import app.centrality.SpanningTrees;
import graph.centrality.SubgraphSplitter;
import graph.transform.Console2;
import graph.transform.DataFactory;
import graph.transform.GraphRemover;
import app.transform.GraphSequencer;

import java.util.HashMap;
import java.util.Map;

/**
 * Group graph over a wrapped Graph; nodeGroups, edgeGroups and representatives link group nodes
 * and edges to original ones and are shared by every step below.
 */
class CircularLayoutCore extends SimpleGraph {
    static final byte MODE_DEFAULT = 0;
    static final byte MODE_SUBGRAPH = 1;
    static final byte MODE_CUSTOM_GROUPS = 2;
    /**
     * Key under which MODE_CUSTOM_GROUPS asks the wrapped graph for the data provider that assigns
     * each node its group key.
     */
    static final Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";

    /**
     * Only the two group maps are created here, on this group graph; representatives, subgroups,
     * visited and the other maps are created by the layout steps.
     */
    public CircularLayoutCore(Graph graph) {
        this.graph = graph;
        nodeGroups = createNodeMap();
        edgeGroups = createEdgeMap();
    }

    ElementList getNodeGroup(Node3 node) {
        return (ElementList) nodeGroups.get(node);
    }

    void setNodeGroup(Node3 node, ElementList groupml) {
		nodeGroups.setObject(node, groupml);
    }

    ElementList getSubgroup(Node3 node) {
		return (ElementList) subgroups.get(node);
    }

    public void assignEdgeGroups() {
		// Each method reads CircularLayouter.stopFlag once into stop, and a nonzero value ends its
		// loops early.
		int stop = CircularLayouter.stopFlag;
		if (nodeEdges == null) {
			nodeEdges = createNodeMap();
		}

		int id = 1;
		// Indexed by original node index, so indices must stay below nodeCount() + 1; ids start at
		// 1, so 0 means the node's group has not been marked yet.
		int[] subgroupIds = new int[graph.nodeCount() + 1];

		NodeCursor nc = nodes();
		groups: while (nc.valid()) {
			ElementList subgroup = getNodeGroup(nc.current());

			// All members are marked with the group id before any edge is checked, so the second
			// pass can compare ids.
			NodeCursor sc = subgroup.cursor();
			while (sc.valid()) {
				subgroupIds[sc.current().index()] = id;
				sc.next();
				if (stop != 0)
					continue groups;
			}

			EdgeList edgeList = new EdgeList();

			sc = subgroup.cursor();

			// collect the out edges that stay inside the current group
			members: while (sc.valid()) {
				Node3 node = sc.current();
				int subgroupId = subgroupIds[node.index()];
				if (stop != 0)
					return;

				EdgeCursor e = node.outEdges();
				while (e.valid()) {
					Edge edge = e.current();
					int targetId = subgroupIds[edge.target().index()];
					if (stop != 0) {
						if (targetId != 0)
							return;
						break members;
					}

					// Only edges whose two ends carry the same id are kept; for example, with
					// members a and b given id 2, edge a->b is kept, and an edge from a into a
					// group marked earlier with id 1 is dropped.
					if (targetId == subgroupId)
						edgeList.addEdge(edge);
					e.next();
					if (stop != 0)
						break;
				}
				sc.next();
				if (stop != 0)
					break;
			}

			nodeEdges.setObject(nc.current(), edgeList);

			nc.next();
			id++;
			if (stop != 0)
				return;
		}

    }

    /**
     * For every group node, collects in subgroups the original nodes that are ends of some bundled
     * edge; each node goes into the list of its own representative, in the order the super edges
     * first reach it.
     */
    void buildNodeGroups() {
		NodeCursor nc;
		EdgeCursor ec;

		int stop = CircularLayouter.stopFlag;
		Node3 subgroup;
		subgroups = createNodeMap();
		// Created on the wrapped graph so each original node is added only once; it is disposed in
		// cleanup.
		visited = graph.createNodeMap();

		for (nc = nodes(); nc.valid(); nc.next()) {
			subgroup = nc.current();
			if (stop != 0)
				break;
			subgroups.setObject(subgroup, new ElementList());
		}

		for (ec = edges(); ec.valid(); ec.next()) {
			EdgeList rings = getEdgeGroup(ec.current());

			for (EdgeCursor rc = rings.cursor(); rc.valid(); rc.next()) {
				Edge edge = rc.current();
				Node3 parent = edge.source();
				Node3 child = edge.target();
				boolean seen = visited.getBoolean(parent);
				if (stop != 0)
					return;

				if (!seen) {
					getSubgroup((Node3) representatives.get(parent)).add(parent);
					visited.setBoolean(parent, true);
				}
				if (!visited.getBoolean(child)) {
					getSubgroup((Node3) representatives.get(child)).add(child);
					visited.setBoolean(child, true);
				}
			}
			if (stop != 0)
				return;
		}
    }

    ElementList getNodeEdges(Node3 node) {
        return (ElementList) nodeEdges.get(node);
    }

    EdgeList getEdgeGroup(Edge edge) {
        return (EdgeList) edgeGroups.get(edge);
    }

    void setEdgeGroup(Edge edge, EdgeList rings) {
        edgeGroups.set(edge, rings);
    }

    /**
     * Runs the whole preparation: grouping by mode, then sequencer, buildNodeGroups,
     * prepareRemovedEdges, assignEdgeGroups and layoutFromRoot, each relying on the maps the
     * previous one filled.
     */
    public void layoutWithMode(byte mode) {
		int stop = CircularLayouter.stopFlag;
		this.mode = mode;
		// Maps each original node to its group node; the grouping step chosen below fills it.
		representatives = graph.createNodeMap();

		switch (mode) {
		case MODE_CUSTOM_GROUPS:
			applyGrouping(graph.getDataProvider(CUSTOM_GROUPS_KEY));
			// Leaves the switch unless the flag is set, in which case the next case runs too.
			if (stop == 0)
				break;
			// falls through when the flag is set
		case MODE_DEFAULT:
			TypedStore colors = graph.createNodeMap();
			ComponentCounter.assignComponents(graph, colors);
			applyGrouping(colors);
			// The colors are no longer needed once the groups hold the result.
			graph.disposeNodeMap(colors);
			if (stop == 0)
				break;
			// falls through when the flag is set
		case MODE_SUBGRAPH:
			collapseComponents();
			break;
		default:
			break;
		}

		// Created only after representatives is filled, since it is passed here.
		sequencer = new GraphSequencer(graph, representatives);

		buildNodeGroups();
		prepareRemovedEdges();

		assignEdgeGroups();
		layoutFromRoot();
    }

    protected void applyGrouping(DataProvider colors) {
		groupNodesByKey(colors);
		splitSpanningTree();
    }

    /**
     * Nodes sharing a non-null key from colors share one new group node, and a node with a null
     * key gets one alone; then each original edge between two different groups is added to the
     * bundle of the group edge from source group to target group.
     */
    void groupNodesByKey(DataProvider colors) {
		NodeCursor nc;
		EdgeCursor ec;

		int stop = CircularLayouter.stopFlag;
		Node3 subgroup;
		Map componentsByKey = new HashMap();
		for (nc = graph.nodes(); nc.valid(); nc.next()) {
			Node3 node = nc.current();
			Object key = colors.get(node);
			grouping: {
				if (key != null) {
					if (!componentsByKey.containsKey(key)) {
						subgroup = newSubgroup();
						componentsByKey.put(key, subgroup);
						ElementList nodes = new ElementList();
						nodeGroups.setObject(subgroup, nodes);
						nodes.add(node);
						representatives.setObject(node, subgroup);
						if (stop == 0)
							break grouping;
					}
					// The key was seen before, so the node joins the group already made for it.
					Object existing = componentsByKey.get(key);
					((ElementList) nodeGroups.get(existing)).add(node);
					representatives.setObject(node, existing);
					if (stop == 0)
						break grouping;
				}
				// nodes without a key get a group of their own
				subgroup = newSubgroup();
				ElementList nodes = new ElementList();
				nodeGroups.setObject(subgroup, nodes);
				nodes.add(node);
				representatives.setObject(node, subgroup);
			}
			if (stop != 0)
				break;
		}

		for (ec = graph.edges(); ec.valid(); ec.next()) {
			Edge edge = ec.current();
			Node3 source = (Node3) representatives.get(edge.source());
			Node3 target = (Node3) representatives.get(edge.target());

			// Edges inside one group are not bundled.
			if (source != target) {
				// The first original edge between two groups creates the group edge with a
				// one-edge bundle; later ones are appended to that bundle.
				Edge superEdge = source.edgeTo(target);
				if (superEdge == null) {

					superEdge = createEdge(source, target);
					EdgeList rings = new EdgeList();
					rings.add(edge);
					setEdgeGroup(superEdge, rings);
					if (stop != 0)
						getEdgeGroup(superEdge).add(edge);

				} else {
					getEdgeGroup(superEdge).add(edge);
				
				}
			}

			if (stop != 0)
				break;
		}
    }

    /**
     * Weights each group edge by its bundle size, asks SpanningTrees for a tree, and removes every
     * other group edge through a GraphRemover so they can be reinserted later.
     */
    protected void splitSpanningTree() {
		int stop = CircularLayouter.stopFlag;
		EdgeMap timeMap = createEdgeMap();
		EdgeList spanningTreeEdges;
		EdgeCursor ec = edges();
		while (true) {
			if (ec.valid()) {
				Edge edge = ec.current();
				EdgeList rings = getEdgeGroup(edge);
				if (stop != 0) {
					spanningTreeEdges = rings;
					break;
				}

				// edges that bundle more original edges get a lower weight
				double speedGain = 1.0 / (rings.size() * rings.size());
				timeMap.set(edge, speedGain);

				ec.next();
				continue;
			}
			spanningTreeEdges = SpanningTrees.apply(this, timeMap);
			break;
		}

		// Indexed by edge index, so edge indices must stay below edgeCount().
		boolean[] isSpanningTreeEdge = new boolean[edgeCount()];

		nonTreeEdges = new EdgeList();

		ec = spanningTreeEdges.cursor();
		while (true) {
			if (ec.valid()) {
				isSpanningTreeEdge[ec.current().index()] = true;
				ec.next();
				if (stop != 0)
					break;
				continue;
			}
			ec = edges();
			break;
		}

		while (ec.valid()) {
			Edge edge = ec.current();
			if (stop != 0)
				return;
			if (!isSpanningTreeEdge[edge.index()])
				nonTreeEdges.add(edge);
			ec.next();
			if (stop != 0)
				break;
		}

		// Kept in a field because computeChildOrder reinserts and removes these edges again
		// through the same remover.
		bridgeLayouter = new GraphRemover(this);
		bridgeLayouter.removeEdges(nonTreeEdges);

		disposeEdgeMap(timeMap);
    }

    /**
     * Splits the wrapped graph with GraphPartitions.countBlocks, which labels edges and marks
     * nodes in colors. Every marked node gets its own group, every other block gets one group for
     * its unmarked end nodes, and group edges join a block's group to the groups of its marked
     * nodes.
     */
    void collapseComponents() {
		NodeCursor nc;
		EdgeCursor ec;

		int stop = CircularLayouter.stopFlag;
		TypedStore colors = graph.createNodeMap();
		// Block labels per original edge, filled by countBlocks; colorCount is the number of
		// labels and of lists in allEdgeGroups.
		EdgeMap edgeColors = DataFactory.wrap(new int[graph.edgeCount()]);
		int colorCount = GraphPartitions.countBlocks(graph, edgeColors, colors);
		EdgeList[] allEdgeGroups = GraphPartitions.groupEdgesByLabel(graph, edgeColors, colorCount);

		// Keyed both by marked nodes, giving their own group, and by block lists, giving the
		// block's group.
		Map singletonGroups = new HashMap();
		boolean[] visitedNodes = new boolean[graph.nodeCount()];

		// every marked node gets a group of its own
		for (nc = graph.nodes(); nc.valid(); nc.next()) {
			Node3 node = nc.current();
			if (stop != 0)
				break;
			if (colors.getBoolean(node)) {
				Node3 subgroup = newSubgroup();
				ElementList nodes = new ElementList();
				nodes.add(node);
				nodeGroups.setObject(subgroup, nodes);
				singletonGroups.put(node, subgroup);
				representatives.setObject(node, subgroup);
			}
		}

		for (int i = 0; i < allEdgeGroups.length; i++) {
			EdgeList group = allEdgeGroups[i];
			if (stop != 0)
				break;

			// a single edge between two marked nodes becomes a direct edge between their groups
			if (group.size() == 1) {
				Edge edge = group.first();
				if (colors.getBoolean(edge.source())
						&& colors.getBoolean(edge.target())) {
					Edge newEdge = createEdge((Node3) singletonGroups.get(edge.source()),
									  (Node3) singletonGroups.get(edge.target()));

					EdgeList rings = new EdgeList();
					rings.add(edge);
					setEdgeGroup(newEdge, rings);
					continue;
				}
			}

			// Other blocks get one new group; visitedNodes keeps an unmarked node only in the
			// first block that reaches it, and a block whose ends are all marked gets an empty
			// list.
			Node3 newSubgroup = newSubgroup();
			ElementList newGroup = new ElementList();
			ec = group.cursor();
			while (ec.valid()) {
				Edge edge = ec.current();
				Node3 component = edge.source();
				if (!visitedNodes[component.index()]) {
					if (!colors.getBoolean(component)) {
						newGroup.add(component);
						visitedNodes[component.index()] = true;
						representatives.setObject(component, newSubgroup);
					}
				}
				component = edge.target();
				if (!visitedNodes[component.index()]) {
					if (!colors.getBoolean(component)) {
						newGroup.add(component);
						visitedNodes[component.index()] = true;
						representatives.setObject(component, newSubgroup);
					}
				}

				ec.next();
			}

			nodeGroups.setObject(newSubgroup, newGroup);

			singletonGroups.put(group, newSubgroup);
		}

		// Maps edge index to its block, filled only for blocks that got a group; this tells which
		// incident edges of a marked node lie in the current block.
		EdgeList[] gatheredEdges = new EdgeList[graph.edgeIndexLimit()];

		Node3[] nodesConsidered = new Node3[2];
		for (int i = 0; i < allEdgeGroups.length; i++) {
			EdgeList group = allEdgeGroups[i];
			Node3 newSubgroup = (Node3) singletonGroups.get(group);
			if (stop != 0)
				return;
			if (newSubgroup == null)
				continue;
			ec = group.cursor();
			while (ec.valid()) {
				Edge edge = ec.current();
				gatheredEdges[edge.index()] = group;
				ec.next();
			}

			// connect the group to the groups of its marked end nodes
			ec = group.cursor();
			while (ec.valid()) {
				Edge edge = ec.current();

				nodesConsidered[0] = edge.source();
				nodesConsidered[1] = edge.target();
				for (int k = 0; k < 2; k++) {
					Node3 otherGroup = (Node3) singletonGroups.get(nodesConsidered[k]);
					boolean visited = colors.getBoolean(nodesConsidered[k]);
					if (!visited)
						continue;

					// One group edge per block and marked node; its bundle holds the marked node's
					// edges in this block whose other end is unmarked. For example, a marked node
					// m with edges to unmarked x and y in block B gives one edge from B's group to
					// m's group bundling m-x and m-y.
					if (otherGroup.edgeTo(newSubgroup) == null) {
						EdgeList newEdges = new EdgeList();
						for (EdgeCursor adjacent = nodesConsidered[k].incidentEdges(); adjacent
								.valid(); adjacent.next()) {
							Edge candidate = adjacent.current();
							visited = colors.getBoolean(candidate.opposite(nodesConsidered[k]));
							if (visited)
								continue;

							if (gatheredEdges[candidate.index()] == group)
								newEdges.add(candidate);
						}

						// Runs from the block's group to the marked node's group, so the target
						// group holds only that marked node, which prepareRemovedEdges uses.
						Edge superEdge = createEdge(newSubgroup, otherGroup);
						setEdgeGroup(superEdge, newEdges);
					}

				}

				ec.next();
			}

		}

		graph.disposeNodeMap(colors);
    }

    /**
     * In MODE_SUBGRAPH, for every group edge bundling two or more edges, links the far ends of
     * consecutive bundled edges in the wrapped graph where no such edge exists, and records the
     * new edges in removedEdges; in every mode it then applies the sequencer.
     */
    void prepareRemovedEdges() {
		int stop = CircularLayouter.stopFlag;
		removedEdges = new HashMap();

		if (mode == MODE_SUBGRAPH) {
			EdgeCursor ec = edges();
			while (ec.valid()) {
				Edge edge = ec.current();
				EdgeList rings = getEdgeGroup(edge);
				if (stop != 0)
					return;
				if (rings.size() > 1) {
					// link consecutive end nodes of a bundle; these helper edges are removed later
					ElementList oldParents = getNodeGroup(edge.target());
					EdgeCursor parentPair = rings.cursor();
					Node3 firstNode = oldParents.first();
					// firstNode is the single node of the target group, an end of each bundled
					// edge; for bundled edges to a, b and c, the loop checks for a->b and then
					// b->c.
					Node3 currentParent = parentPair.current().opposite(firstNode);
					Edge removeEdge;

					for (parentPair.next(); parentPair.valid(); parentPair.next()) {
						Node3 lastParent = currentParent;
						currentParent = parentPair.current().opposite(firstNode);
						removeEdge = lastParent.edgeTo(currentParent);
						if (stop != 0)
							return;
						if (removeEdge == null) {
							// Created on the wrapped graph and recorded so removeMarkedEdges can
							// delete it.
							Edge createdEdge = graph.createEdge(lastParent, currentParent);
							removedEdges.put(createdEdge, Boolean.TRUE);
						}
					}
				}
				ec.next();
				if (stop != 0)
					break;
			}
		}
		sequencer.apply(representatives);	
    }

    /**
     * Prints the wrapped graph's current nodes and edges through Console2.
     */
    void printGraphState() {
		ElementList newNodes = new ElementList(graph.nodes());
		Console2.println((Object) ("   Nodes " + newNodes));

		EdgeList newEdges = new EdgeList(graph.edges());
		Console2.println((Object) ("   Edges " + newEdges));
    }

    /**
     * Deletes from the wrapped graph the helper edges recorded in removedEdges.
     */
    void removeMarkedEdges() {
		int stop = CircularLayouter.stopFlag;
		EdgeCursor ec = graph.edges();
		while (ec.valid()) {
			if (removedEdges.containsKey(ec.current()))
				graph.removeEdge(ec.current());
			ec.next();
			if (stop != 0)
				break;
		}
    }

    /**
     * Returns the first list of largest size; for sizes 2, 5, 5 the list at index 1 wins because
     * only a strictly larger size replaces the best. An empty array gives null.
     */
    EdgeList selectLargestEdgeGroup(TypedStore ignore, EdgeList[] dummy) {
		EdgeList bestGroup = null;
		int stop = CircularLayouter.stopFlag;
		EdgeList result;
		int maxSize = -1;
		for (int i = 0; i < dummy.length; i++) {
			EdgeList edgeGroup = dummy[i];
			result = edgeGroup;
			if (stop != 0)
				return result;

			if (result.size() > maxSize) {
				bestGroup = edgeGroup;
				maxSize = edgeGroup.size();
			}
			if (stop != 0)
				break;
		}

		result = bestGroup;
		return result;
    }

    /**
     * Prints each group node with its original nodes, then each group edge with its bundled edges.
     */
    void dumpSubgroups() {
		int stop = CircularLayouter.stopFlag;
		Node3 subgroup;
		Edge subedge;
		NodeCursor nc;
		EdgeCursor ec;
		NodeCursor nc2;

		nc = nodes();

		while (nc.valid()) {
			subgroup = nc.current();

			Console2.print("node " + subgroup + ", subnodes-> [");
			if (stop != 0)
				break;

			nc2 = getNodeGroup(subgroup).cursor();
			while (nc2.valid()) {
				Console2.print(" " + nc2.current());
				nc2.next();
			}

			Console2.println((Object) "]");
			nc.next();
		}
		ec = edges();
		EdgeCursor ec2;
		while (ec.valid()) {
			subedge = ec.current();
			Console2.print("edge " + subedge + ", subedges-> [");

			ec2 = getEdgeGroup(subedge).cursor();
			while (ec2.valid()) {
				Console2.print(" " + ec2.current());
				ec2.next();
				if (stop != 0)
					return;
			}
			Console2.println((Object) "]");
			ec.next();
			if (stop != 0)
				return;
		}
    }

    /**
     * Call once the layout is done; after this, getRepresentative reads a disposed map.
     */
    void cleanup() {
		removeMarkedEdges();
		graph.disposeNodeMap(representatives);
		graph.disposeNodeMap(visited);
    }

    /**
     * Picks the group node with the most original nodes, the first one on ties, or null if this
     * graph has no nodes.
     */
    protected void chooseRoot() {
		int maxChildCount = -1;
		Node3 temp = null;

		int stop = CircularLayouter.stopFlag;
		NodeCursor nc = nodes();
		while (nc.valid()) {
			Node3 node = nc.current();
			if (stop != 0) {
				temp = node;
				break;
			}

			if (getNodeGroup(node).size() > maxChildCount) {
				temp = node;
				maxChildCount = getNodeGroup(temp).size();
			}
			nc.next();
		}

		Node3 result = temp;
		this.root = result;
    }

    public Node3 getRoot() {
		return root;
    }

    void layoutFromRoot() {
		chooseRoot();
		// chooseRoot must run first, as split is given the root field.
		SubgraphSplitter.split(this, root);
    }

    void layoutTree() {
		sortEdges(null, new EdgeRankComparator(this));
    }

    /**
     * Requires this graph to be a tree rooted at root. It reinserts the non-tree edges, visits
     * nodes by the groups Partitioner.search returns from root, reorders components at each visit,
     * then removes those edges again and stores each edge's weight as the order value of its
     * target.
     */
    private void computeChildOrder() {
		int stop = CircularLayouter.stopFlag;
		if (!SubgraphSplitter.isRooted(this)) 
			throw new IllegalArgumentException("Graph must be rooted tree!");

		TypedStore parents = createNodeMap();
		NodeCursor nc = nodes();
		while (nc.valid()) {
			Node3 node = nc.current();
			if (node != root)
				parents.setObject(node, node.parents().current());
			nc.next();
			if (stop != 0)
				break;
		}

		TypedStore parentNode = createNodeMap();
		ElementList start = new ElementList();
		start.add(root);
		ElementList[] groups = Partitioner.search(this, start, parentNode);

		new ElementList(nodes());
		GraphSequencer childSequencer;

		Console2.println((Object) "Now calculating child order:");

		// The edges left out by splitSpanningTree are back in while the order is computed, and are
		// removed again after childSequencer ends.
		bridgeLayouter.reinsertEdges();
		childSequencer = new GraphSequencer(this, parents);

		edgeWeights = createEdgeMap();
		TypedStore order = createNodeMap();

		NodeCursor srcEdges = null;
		for (int i = 0; i < groups.length; i++) {
			NodeCursor nl = groups[i].cursor();
			if (stop != 0) {
				srcEdges = nl;
				break;
			}

			while (nl.valid()) {
				Node3 node = nl.current();
				childSequencer.add(node);

				Console2.println((Object) ("   Visiting node " + node));

				Console2.println((Object) "   Current partition ");

				dumpSubgroups();
				Console2.println((Object) "-----------------------------------");

				reorderComponents(order);
				nl.next();
			}
		}
		if (srcEdges == null) {
			childSequencer.end();
			bridgeLayouter.removeEdges(nonTreeEdges);
			srcEdges = nodes();
		}

		while (srcEdges.valid()) {
			Node3 node = srcEdges.current();
			if (stop != 0)
				return;
			// Walks the node's edge chain through firstEdge and nextEdge and sets each edge's
			// weight to the order of its target.
			Edge inEdge = node.firstEdge();
			while (inEdge != null) {
				edgeWeights.set(inEdge, order.getInt(inEdge.target()));
				inEdge = inEdge.nextEdge();
			}
			srcEdges.next();
		}

		disposeNodeMap(order);
    }

    /**
     * Numbers the current components of this graph and, for each, lets componentSequencer add it
     * and assigns path positions with a fresh offset.
     */
    private void reorderComponents(TypedStore order) {
		int stop = CircularLayouter.stopFlag;
		TypedStore components = createNodeMap();
		int nComponents = GraphPartitions.countComponents(this, components);

		Console2.println((Object) "    - Reordering children");

		GraphSequencer componentSequencer = new GraphSequencer(this,
						       components);

		int offset = 0;
		for (int i = 0; i < nComponents; i++) {
			componentSequencer.add(new Integer(i));

			Console2.println((Object) ("    - Current Component " + i));

			dumpSubgroups();
			Console2.println((Object) "---------------------------");

			assignPathPositions(order, offset);
			// Offsets step by nodeIndexLimit(), which is at least the size of any component; with
			// a limit of 10, component 0 gets values from 0 and component 1 from 10, so they never
			// overlap.
			offset += nodeIndexLimit();
			if (stop != 0)
				return;
		}
		componentSequencer.end();

		dumpSubgroups();

		disposeNodeMap(components);
    }

    /**
     * Orders the nodes of the current view along a critical path: path nodes take positions 0, 1,
     * 2 and so on, and each other node is put at the next free slot in front of or behind the
     * path; positions are then shifted so the smallest one becomes begin.
     */
    private void assignPathPositions(TypedStore order, int begin) {
		int stop = CircularLayouter.stopFlag;
	
		ElementList path = GraphPaths.collectEndpoints(GraphPaths
							       .criticalPath(this));

		Console2.println(3, "      - Found path " + path);

		ElementList others = new ElementList();
		boolean[] inPath = new boolean[nodeIndexLimit()];
		int[] positions = new int[nodeIndexLimit()];

		// Next free slot in front of the path; it moves down after each use, as pathLength moves
		// up for the back.
		int nodesFromLeft = -1;

		int i = 0;

		NodeCursor nc;
		nc = path.cursor();
		while (nc.valid()) {
			Node3 current = nc.current();
			inPath[current.index()] = true;
			positions[current.index()] = i;
			nc.next();
			i++;
			if (stop != 0)
				break;
		}
		int pathLength = path.size();
		Node3 node;

		boolean contains = false;

		// place every node off the path before or after it, depending on its neighbours on the path
		nc = nodes();
		while (nc.valid()) {
			node = nc.current();

			int leftLength = 0;
			int rightLength = 0;

			contains = inPath[node.index()];

			if (stop != 0)
				break;

			if (!contains) {
				Console2.println(4, "      - Augmenting node " + node);

				for (NodeCursor nc2 = node.adjacentNodes(); nc2.valid(); nc2.next()) {
					Node3 neighbour = nc2.current();
					// inPath also holds nodes placed earlier, so their positions count too.
					if (inPath[neighbour.index()]) {
						leftLength += positions[neighbour.index()] - nodesFromLeft;
						rightLength += pathLength - positions[neighbour.index()];
					}
				}

				Console2.println((Object) ("       + Weight for front is " + leftLength));
				Console2.println((Object) ("       + Weight for back is " + rightLength));

				// Ties, including nodes with no placed neighbour, go to the back. Example: path a,
				// b, c at 0, 1, 2; node x next to a has front weight 1 and back weight 3, so x
				// gets -1; node y next to c then has front weight 4 and back weight 1, so y gets
				// 3.
				if (leftLength < rightLength) {
					positions[node.index()] = nodesFromLeft;
					nodesFromLeft--;
					if (stop != 0)
						positions[node.index()] = pathLength++;
				} else {
					positions[node.index()] = pathLength++;
				}

				Console2.println((Object) ("       + Set to position " + positions[node.index()]));
				inPath[node.index()] = true;
				Console2.println((Object) ("       + Free positions at " + nodesFromLeft + " and " + pathLength));
			}
			nc.next();
		}

		if (stop == 0) {
			nc = nodes();
			contains = nc.valid();
		}

		while (contains) {
			node = nc.current();

			// Subtracting nodesFromLeft + 1 moves the frontmost slot to 0; in the example
			// nodesFromLeft ends at -2, so x, a, b, c and y get begin + 0 to begin + 4.
			order.setInt(node, positions[node.index()] - nodesFromLeft
				     - 1 + begin);
			Console2.println((Object) ("      - Current order for " + node
					 + " is " + order.getInt(node)));

			nc.next();
			if (stop != 0)
				break;
			contains = nc.valid();
		}
    }

    private Graph graph;
    /**
     * Group node to the ElementList of original nodes it stands for.
     */
    private TypedStore nodeGroups;
    /**
     * Group node to the original edges running between its own members, filled by
     * assignEdgeGroups.
     */
    private TypedStore nodeEdges;
    /**
     * Group edge to the EdgeList of original edges it bundles.
     */
    private EdgeMap edgeGroups;
    /**
     * Filled by computeChildOrder and read through getEdgeWeights.
     */
    private EdgeMap edgeWeights;

    /**
     * Helper edges added to the wrapped graph by prepareRemovedEdges, deleted by
     * removeMarkedEdges.
     */
    private Map removedEdges;

    /**
     * Mode passed to the last layoutWithMode call; prepareRemovedEdges checks it.
     */
    byte mode;
    byte pendingMode;
    /**
     * Group node chosen by chooseRoot.
     */
    private Node3 root;
    /**
     * Holds the non-tree edges removed by splitSpanningTree.
     */
    private GraphRemover bridgeLayouter;
    /**
     * Original node to its group node, on the wrapped graph.
     */
    private TypedStore representatives;
    /**
     * Group node to the original nodes that are ends of its bundled edges, filled by
     * buildNodeGroups.
     */
    private TypedStore subgroups;
    /**
     * Original nodes already put into subgroups.
     */
    private TypedStore visited;
    /**
     * Group edges outside the spanning tree.
     */
    private EdgeList nonTreeEdges;
    /**
     * Built by layoutWithMode over representatives; the four methods below delegate to it and work
     * only after that call.
     */
    private GraphSequencer sequencer;

    public void beginSequence() {
 	sequencer.begin();
    }

    public void endSequence() {
 	sequencer.end();
    }

    public void pushNode(Node3 v) {
        sequencer.push(v);
    }

    public void appendNode(Node3 v) {
        sequencer.append(v);
    }

    /**
     * Valid from layoutWithMode until cleanup.
     */
    public Node3 getRepresentative(Node3 v) {
		return (Node3) representatives.get(v);
    }

    /**
     * Null until computeChildOrder has run.
     */
    static EdgeMap getEdgeWeights(CircularLayoutCore layoutCore) {
        return layoutCore.edgeWeights;
    }
}
