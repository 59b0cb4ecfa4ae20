/*
 * Orders the nodes inside each layer of a layered graph so that fewer edges cross. Each node's
 * slot is kept in the shared positions array and in the cell order of its layer list. runLayout
 * sets up state with initialize and builds a first order from an undirected depth-first visit. It
 * then calls runCrossingReduction, which alternates downward and upward barycenter or median
 * sweeps, adjacent swaps and optional chain straightening, keeping the best snapshot of positions.
 * Restarts from new visits or random keys repeat this until the time budget, the iteration cap or
 * zero crossings stop it. Group values and port constraints, read from data providers, limit which
 * swaps are allowed and refine the sort keys and crossing counts.
 */
package com.welneria.obf.hierarchic.incremental;

import com.welneria.obf.centrality.NodeVisitor;
import com.welneria.obf.centrality.Stats;
import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.DataProvider;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.base.ListCursor;
import com.welneria.obf.graph.base.Node2;
import com.welneria.obf.graph.base.NodeCursor;
import com.welneria.obf.graph.base.NodeList2;
import com.welneria.obf.graph.base.NodeMap;
import com.welneria.obf.graph.base.ObjectCursor;
import com.welneria.labeling.placement.GroupDataEdge;
import com.welneria.labeling.placement.LayoutGraph;
import com.welneria.labeling.placement.LayoutKeys;
import com.welneria.obf.graph.util.Factory;
import com.welneria.obf.graph.util.Random2;
import com.welneria.obf.graph.util.Sorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All working state lives in instance fields between initialize and releaseState, so one instance
 * can run only one layout at a time.
 */
public class HierarchicLayout implements LayoutAlgorithm {

	/**
	 * Layer index of every node, taken from the caller's map and read through getInt; each value
	 * must be a valid index into layers.
	 */
	private NodeMap layering;
	/**
	 * Indexed by node index: the last cell where countNodeCrossings appended that node to a
	 * scratch list, or null once the node has been closed.
	 */
	private ListCell[] nodeLinks;
	/**
	 * Indexed by node index: the 0-based slot of the node within its own layer. Comparators,
	 * counting and key computation all read it, so it must match the layer lists before edges are
	 * sorted.
	 */
	int[] positions;
	/**
	 * Scratch array the size of the node count, used to reorder the nodes of one layer before they
	 * are written back into its cells.
	 */
	private Node2[] nodeOrder;
	/**
	 * Per-node sort key, written by the sweeps or by random restarts and read by keyComparator.
	 */
	private float[] sortKeys;
	/**
	 * Holds the adjusted neighbor positions of one node for the median; initialize sizes it to the
	 * largest in- or out-degree plus two.
	 */
	private float[] medianBuffer;
	private Comparator keyComparator;
	/**
	 * Edge orders for the port-aware count, created only when at least one port constraint
	 * provider exists.
	 */
	private Comparator sourceComparator, reverseComparator;

	LayoutGraph graph;
	int layerCount;
	NodeList2[] layers;
	private Random2 random;

	/**
	 * Milliseconds allowed from the start time that initialize records; every loop checks it
	 * through withinTimeBudget.
	 */
	private long timeBudget = 1000L;
	private long startTime;

	/**
	 * Two lists reused by both crossing counters to hold the edges still open between two adjacent
	 * layers.
	 */
	private CandidateList scratchA, scratchB;

	/**
	 * One cell per edge index, kept detached after initialize. Its info is null while the edge is
	 * open in no list and holds the edge while it is open, which is how countNodeCrossingsAlt
	 * tells first from second endpoint.
	 */
	private ListCell[] edgeLinks;

	/**
	 * Crossing count of the best order found by the last runLayout.
	 */
	private int crossings;
	/**
	 * Selects barycenter or median keys in the sweeps; any other value computes no key, so only
	 * the tie-break term is added to the previous one.
	 */
	private byte mode = 0;
	private boolean compactLayers = false;
	private boolean backwardSweep = true;
	private boolean ready = false;
	private static final boolean DEBUG = false;

	/**
	 * Port side per edge index for the source end (upper) and target end (lower); null when the
	 * matching provider is absent.
	 */
	int[] upperPortSide;
	int[] lowerPortSide;
	/**
	 * Rank of a strongly constrained port among the edges on the same side of its node, starting
	 * at 1; 0 means the edge has no rank.
	 */
	int[] upperRank;
	int[] lowerRank;

	/**
	 * Counting and comparators compare these values numerically, so their order matters; side + 2
	 * maps them to sideCounts slots 0 to 3.
	 */
	static final int SIDE_FAR_LOWER = -2;
	static final int SIDE_LOWER = -1;
	static final int SIDE_NONE = 0;
	static final int SIDE_UPPER = 1;

	/**
	 * Data provider key whose Number values put nodes into groups.
	 */
	public static final Object groupKey = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";

	private boolean hasGroups = false;
	/**
	 * Per layer, the sorted group values carried by at least two nodes of that layer, or null when
	 * there is none.
	 */
	private int[][] groupIds;
	/**
	 * Group value of each node, or Integer.MIN_VALUE when its group has no second member in its
	 * layer.
	 */
	private int[] groupOf;
	/**
	 * Orders of the out-edges (lower) and in-edges (upper) at each node; crossing counts walk edge
	 * lists in this order.
	 */
	Comparator lowerComparator, upperComparator;

	/**
	 * PositionComparator instances over positions, used to order edges at start-up and after a
	 * layer rebuild.
	 */
	private Comparator horizontalComparator, verticalComparator;

	public static final byte MODE_BARYCENTER = 0;
	public static final byte MODE_MEDIAN = 1;

	int round;

	/**
	 * Per-node tally of the edges opened on each port side, indexed by side + 2.
	 */
	final int[] sideCounts = new int[4];

	private static final int DIR_FORWARD = 1;
	private static final int DIR_BACKWARD = -1;

	/**
	 * Cached result of computeMaxLabel; -1 means it has not been computed yet.
	 */
	private int cachedMaxLabel = -1;

	/**
	 * Cap on the restarts in runLayout; it does not limit the sweeps inside runCrossingReduction.
	 */
	private int maxIterations = 40;

	public void setBackwardSweep(boolean backwardSweep) {
		this.backwardSweep = backwardSweep;
	}

	public boolean getBackwardSweep() {
		return backwardSweep;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public byte getMode() {
		return mode;
	}

	public void setCompactLayers(boolean compactLayers) {
		this.compactLayers = compactLayers;
	}

	public boolean getCompactLayers() {
		return compactLayers;
	}

	public void setTimeBudget(long timeBudget) {
		this.timeBudget = timeBudget;
	}

	public int getCrossings() {
		return crossings;
	}

	/**
	 * Copies the settings only when the other algorithm is also a HierarchicLayout; any other
	 * implementation leaves this one unchanged.
	 */
	public void copyOptions(LayoutAlgorithm other) {
		if (other instanceof HierarchicLayout) {
			HierarchicLayout o = (HierarchicLayout) other;
			this.setCompactLayers(o.getCompactLayers());
			this.setBackwardSweep(o.getBackwardSweep());
			this.setHasGroups(o.getHasGroups());
			this.setTimeBudget(o.getTimeBudget());
			this.setMode(o.getMode());
			this.setCompactLayers(o.getCompactLayers());
		}
	}

	/**
	 * Returns the ordered layers, and getCrossings then reports the crossings of that order.
	 * numLayers must exceed every value in nodeMap, because each node is appended to
	 * layers[layer].
	 */
	public NodeList2[] runLayout(LayoutGraph layoutGraph, NodeMap nodeMap, int numLayers) {
		initialize(layoutGraph, nodeMap, numLayers);
		round = 0;
		resetLayers(false);
		computeGroupIds();
		int best = runCrossingReduction();

		// Restarts run only while time remains and the first result still has crossings.
		if (withinTimeBudget() && best > 0) {
			// saved holds the best positions across restarts; runCrossingReduction leaves its own
			// best order in positions, so savePositions captures it whenever it wins.
			int[] saved = snapshotPositions();
			int attempt = 0;
			while (attempt < maxIterations && best > 0 && withinTimeBudget()) {
				// Attempts 0, 1, 4, 5 and so on rebuild the layers from a fresh visit with random
				// edge order; attempts 2, 3, 6, 7 and so on shuffle each layer by random keys
				// instead.
				if ((attempt & 3) < 2) {
					resetLayers(true);
				} else {
					for (int idx = 0; idx < sortKeys.length; idx++) {
						sortKeys[idx] = random.nextFloat();
					}
					for (int li = 0; li < layers.length; li++) {
						sortLayer(layers[li], keyComparator);
					}
				}
				int candidate = runCrossingReduction();
				if (candidate < best) {
					savePositions(saved);
					best = candidate;
				}
				attempt++;
			}
			// The restored positions belong to the best attempt, and rebuildNodeLists puts the
			// list cells back into that order so both views agree again.
			restorePositions(saved);
			rebuildNodeLists();
		}

		crossings = best;
		// releaseState drops the per-run references and hands back the layer lists.
		return releaseState();
	}

	/**
	 * Runs only when a group provider is present. The first pass collects, per layer, the integer
	 * values seen at least twice; the second marks each node with its value only if that value is
	 * in its layer's list. For layer values 3, 5, 3, 7, 5 the list is [3, 5], and the node with 7
	 * gets Integer.MIN_VALUE.
	 */
	void computeGroupIds() {
		if (hasGroups) {
			groupOf = new int[graph.nodeCount()];
			groupIds = new int[layers.length][];
			for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
				Set groupSet = new HashSet();
				Set dupSet = new HashSet();
				// groupSet.add returns false on a repeat, so dupSet ends up holding exactly the
				// values that occur two or more times in this layer.
				for (NodeCursor c1 = layers[layerIndex].nodes(); c1.ok(); c1.next()) {
					Object o = getGroupValue(c1.node());
					if (o instanceof Number) {
						Integer integer = new Integer(((Number) o).intValue());
						if (!groupSet.add(integer)) {
							dupSet.add(integer);
						}
					}
				}
				// The list must be ascending, because the second pass looks values up with
				// Arrays.binarySearch.
				if (dupSet.size() > 0) {
					List list = new ArrayList(dupSet);
					Sorter.sortList(list, null);
					groupIds[layerIndex] = new int[list.size()];
					for (int k = 0; k < list.size(); k++) {
						groupIds[layerIndex][k] = ((Integer) list.get(k)).intValue();
					}
				}
			}
			for (int layerIndex = 0; layerIndex < layers.length; layerIndex++) {
				for (NodeCursor c1 = layers[layerIndex].nodes(); c1.ok(); c1.next()) {
					Node2 node = c1.node();
					Object o = getGroupValue(node);
					if (o instanceof Number) {
						if (groupIds[layerIndex] != null
								&& Arrays.binarySearch(groupIds[layerIndex], ((Number) o).intValue()) >= 0) {
							groupOf[node.index()] = ((Number) o).intValue();
						} else {
							groupOf[node.index()] = Integer.MIN_VALUE;
						}
					}
				}
			}
		}
	}

	/**
	 * Classifies the source end of each out-edge and the target end of each in-edge by its port
	 * constraint: west gives SIDE_UPPER, east SIDE_LOWER, north (source) or south (target)
	 * SIDE_FAR_LOWER, anything else SIDE_NONE. Only strong constraints go into the per-side lists
	 * that receive ranks. Weak or missing ones get a side and keep rank 0.
	 */
	private void computePortRanks() {
		lowerPortSide = null;
		upperPortSide = null;
		lowerRank = null;
		upperRank = null;
		DataProvider upperProvider = graph.getDataProvider(LayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
		DataProvider lowerProvider = graph.getDataProvider(LayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
		// With no provider at all, the four arrays stay null and every later step takes its plain,
		// port-free path.
		if (upperProvider == null && lowerProvider == null)
			return;
		// Sized to the edge array size, so ArrayList.toArray fills this array in place instead of
		// allocating a new one.
		Edge[] buffer = new Edge[graph.getEdgeArraySize()];
		ArrayList posList = new ArrayList(31);
		ArrayList negList = new ArrayList(31);
		ArrayList noneList = new ArrayList(31);
		ArrayList farList = new ArrayList(31);
		sourceComparator = new PriorityComparator();
		reverseComparator = new ReversePriorityComparator();
		LayerComparator comparatorA;
		LayerComparator comparatorB;
		// The upper arrays are filled only when a source provider exists; a target-only setup
		// leaves them null.
		if (upperProvider != null) {
			comparatorA = new LayerComparator(true, true);
			comparatorB = new LayerComparator(true, false);
			upperPortSide = new int[graph.edgeCount()];
			upperRank = new int[graph.edgeCount()];
			for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
				Node2 node = cursor.node();
				posList.clear();
				negList.clear();
				noneList.clear();
				farList.clear();
				// Lists are cleared per node, so ranks are local to the edges that leave one node.
				for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
					GroupDataEdge groupEdge = (GroupDataEdge) upperProvider.get(edge);
					// Weak or missing constraints record a side only; their rank entry keeps the
					// array default of 0.
					if (groupEdge == null || !groupEdge.isStrong()) {
						if (groupEdge == null) {
							upperPortSide[edge.index()] = SIDE_NONE;
						} else if (groupEdge.atWest()) {
							upperPortSide[edge.index()] = SIDE_UPPER;
						} else if (groupEdge.atEast()) {
							upperPortSide[edge.index()] = SIDE_LOWER;
						} else if (groupEdge.atNorth()) {
							upperPortSide[edge.index()] = SIDE_FAR_LOWER;
						} else {
							upperPortSide[edge.index()] = SIDE_NONE;
						}
					} else if (groupEdge.atWest()) {
						upperPortSide[edge.index()] = SIDE_UPPER;
						posList.add(edge);
					} else if (groupEdge.atEast()) {
						upperPortSide[edge.index()] = SIDE_LOWER;
						negList.add(edge);
					} else if (groupEdge.atNorth()) {
						upperPortSide[edge.index()] = SIDE_FAR_LOWER;
						farList.add(edge);
					} else {
						upperPortSide[edge.index()] = SIDE_NONE;
						noneList.add(edge);
					}
				}
				// Sorts with the y comparator and numbers distinct coordinates from 1, with equal
				// values sharing a rank: sorted values 4, 4, 2 give ranks 1, 1, 2.
				if (posList.size() > 0) {
					posList.toArray(buffer);
					Sorter.sortRange(buffer, 0, posList.size(), comparatorB);
					// previous starts at -Double.MAX_VALUE so that the first edge always opens
					// rank 1.
					int rank = 0;
					double previous = -Double.MAX_VALUE;
					for (int idx = 0; idx < posList.size(); idx++) {
						Edge e2 = buffer[idx];
						double value = graph.getSourcePointRel(e2).y;
						if (value != previous) {
							previous = value;
							rank++;
						}
						upperRank[e2.index()] = rank;
					}
				}
				// East-side edges are numbered from the end of the sorted range, so rank 1 goes to
				// the last element after sorting.
				if (negList.size() > 0) {
					negList.toArray(buffer);
					Sorter.sortRange(buffer, 0, negList.size(), comparatorB);
					int rank = 0;
					double previous = -Double.MAX_VALUE;
					for (int idx = negList.size() - 1; idx >= 0; idx--) {
						Edge e2 = buffer[idx];
						double value = graph.getSourcePointRel(e2).y;
						if (value != previous) {
							previous = value;
							rank++;
						}
						upperRank[e2.index()] = rank;
					}
				}
				// Edges with no side, and those on the far side, are sorted by their x coordinate
				// instead of y, since they leave across the layer direction.
				if (noneList.size() > 0) {
					noneList.toArray(buffer);
					Sorter.sortRange(buffer, 0, noneList.size(), comparatorA);
					int rank = 0;
					double previous = -Double.MAX_VALUE;
					for (int idx = noneList.size() - 1; idx >= 0; idx--) {
						Edge e2 = buffer[idx];
						double value = graph.getSourcePointRel(e2).x;
						if (value != previous) {
							previous = value;
							rank++;
						}
						upperRank[e2.index()] = rank;
					}
				}
				if (farList.size() > 0) {
					farList.toArray(buffer);
					Sorter.sortRange(buffer, 0, farList.size(), comparatorA);
					int rank = 0;
					double previous = -Double.MAX_VALUE;
					for (int idx = 0; idx < farList.size(); idx++) {
						Edge e2 = buffer[idx];
						double value = graph.getSourcePointRel(e2).x;
						if (value != previous) {
							previous = value;
							rank++;
						}
						upperRank[e2.index()] = rank;
					}
				}
			}
		}
		// The target side repeats the same scheme over in-edges, using target-relative points and
		// south in place of north.
		if (lowerProvider == null)
			return;
		comparatorA = new LayerComparator(false, true);
		comparatorB = new LayerComparator(false, false);
		lowerPortSide = new int[graph.edgeCount()];
		lowerRank = new int[graph.edgeCount()];
		for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
			Node2 node = cursor.node();
			posList.clear();
			negList.clear();
			noneList.clear();
			farList.clear();
			for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
				GroupDataEdge groupEdge = (GroupDataEdge) lowerProvider.get(edge);
				if (groupEdge == null || !groupEdge.isStrong()) {
					if (groupEdge == null) {
						lowerPortSide[edge.index()] = SIDE_NONE;
					} else if (groupEdge.atWest()) {
						lowerPortSide[edge.index()] = SIDE_UPPER;
					} else if (groupEdge.atEast()) {
						lowerPortSide[edge.index()] = SIDE_LOWER;
					} else if (groupEdge.atSouth()) {
						lowerPortSide[edge.index()] = SIDE_FAR_LOWER;
					} else {
						lowerPortSide[edge.index()] = SIDE_NONE;
					}
				} else if (groupEdge.atWest()) {
					lowerPortSide[edge.index()] = SIDE_UPPER;
					posList.add(edge);
				} else if (groupEdge.atEast()) {
					lowerPortSide[edge.index()] = SIDE_LOWER;
					negList.add(edge);
				} else if (groupEdge.atSouth()) {
					lowerPortSide[edge.index()] = SIDE_FAR_LOWER;
					farList.add(edge);
				} else {
					lowerPortSide[edge.index()] = SIDE_NONE;
					noneList.add(edge);
				}
			}
			if (posList.size() > 0) {
				posList.toArray(buffer);
				Sorter.sortRange(buffer, 0, posList.size(), comparatorB);
				int rank = 0;
				double previous = -Double.MAX_VALUE;
				for (int idx = posList.size() - 1; idx >= 0; idx--) {
					Edge e2 = buffer[idx];
					double value = graph.getTargetPointRel(e2).y;
					if (value != previous) {
						previous = value;
						rank++;
					}
					lowerRank[e2.index()] = rank;
				}
			}
			if (negList.size() > 0) {
				negList.toArray(buffer);
				Sorter.sortRange(buffer, 0, negList.size(), comparatorB);
				int rank = 0;
				double previous = -Double.MAX_VALUE;
				for (int idx = 0; idx < negList.size(); idx++) {
					Edge e2 = buffer[idx];
					double value = graph.getTargetPointRel(e2).y;
					if (value != previous) {
						previous = value;
						rank++;
					}
					lowerRank[e2.index()] = rank;
				}
			}
			if (noneList.size() > 0) {
				noneList.toArray(buffer);
				Sorter.sortRange(buffer, 0, noneList.size(), comparatorA);
				int rank = 0;
				double previous = -Double.MAX_VALUE;
				for (int idx = noneList.size() - 1; idx >= 0; idx--) {
					Edge e2 = buffer[idx];
					double value = graph.getTargetPointRel(e2).x;
					if (value != previous) {
						previous = value;
						rank++;
					}
					lowerRank[e2.index()] = rank;
				}
			}
			if (farList.size() > 0) {
				farList.toArray(buffer);
				Sorter.sortRange(buffer, 0, farList.size(), comparatorA);
				int rank = 0;
				double previous = -Double.MAX_VALUE;
				for (int idx = 0; idx < farList.size(); idx++) {
					Edge e2 = buffer[idx];
					double value = graph.getTargetPointRel(e2).x;
					if (value != previous) {
						previous = value;
						rank++;
					}
					lowerRank[e2.index()] = rank;
				}
			}
		}
	}

	/**
	 * Must run before any counting or sweeping. It records the start time, allocates every per-run
	 * array, sizes buffers from the graph, computes port ranks and then chooses the edge
	 * comparators, which depend on whether ranks exist.
	 */
	void initialize(LayoutGraph layoutGraph, NodeMap nodeMap, int numLayers) {
		startTime = System.currentTimeMillis();
		graph = layoutGraph;
		layering = nodeMap;
		scratchA = new CandidateList();
		scratchB = new CandidateList();
		layerCount = numLayers;
		keyComparator = new Comparator() {
			public int compare(Object arg0, Object arg1) {
				return Sorter.compareFloats(sortKeys[((Node2) arg0).index()], sortKeys[((Node2) arg1).index()]);
			}
		};
		// A fixed seed makes the restarts, and so the resulting order, repeat from run to run.
		random = new Random2(666L);
		layers = new NodeList2[numLayers];
		for (int idx = 0; idx < layers.length; idx++) {
			layers[idx] = new NodeList2();
		}
		positions = new int[graph.nodeCount()];
		nodeOrder = new Node2[graph.nodeCount()];
		sortKeys = new float[graph.nodeCount() + 1];
		int maxPos = 0;
		// The largest in- or out-degree bounds how many values medianPosition stores at once.
		for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
			Node2 node = cursor.node();
			maxPos = Math.max(maxPos, Math.max(node.inDegree(), node.outDegree()));
		}
		// Sized by the edge array size because cells are looked up by edge.index().
		edgeLinks = new ListCell[graph.getEdgeArraySize()];

		// creates one detached list cell per edge
		CandidateList a1 = new CandidateList();
		// Each cell is created by addFirst and detached at once by pop, so every edge owns a cell
		// that is in no list and has null info.
		for (EdgeCursor z = graph.edges(); z.ok(); z.next()) {
			Edge h = z.edge();
			ListCell l = a1.addFirst(h);
			l.setInfo(null);
			edgeLinks[h.index()] = l;
			a1.pop();
		}

		// Two spare slots above the largest degree.
		medianBuffer = new float[maxPos + 2];
		nodeLinks = new ListCell[graph.nodeCount()];

		horizontalComparator = new PositionComparator(positions, (byte) 3);
		verticalComparator = new PositionComparator(positions, (byte) 4);
		// Groups are switched on by the presence of the provider, whatever setHasGroups set
		// earlier.
		hasGroups = graph.getDataProvider(groupKey) != null;
		graph.sortEdges(verticalComparator, horizontalComparator);

		// Must come before the comparators below, because it decides whether upperRank and
		// lowerRank exist.
		computePortRanks();

		// Without ranks, edges are ordered by a plain PositionComparator; with them,
		// SourceFirstComparator also breaks ties by port side and rank.
		if (upperRank == null) {
			upperComparator = new PositionComparator(positions, (byte) 1);
		} else {
			upperComparator = new SourceFirstComparator();
		}

		if (lowerRank == null) {
			lowerComparator = new PositionComparator(positions, (byte) 0);
		} else {
			lowerComparator = new TargetFirstComparator();
		}
	}

	/**
	 * Clears the references that tie this instance to the graph and returns the layers. positions,
	 * edgeLinks and the port arrays are not cleared here.
	 */
	NodeList2[] releaseState() {
		layering = null;
		nodeLinks = null;
		nodeOrder = null;
		sortKeys = null;
		medianBuffer = null;
		keyComparator = null;
		upperComparator = null;
		lowerComparator = null;
		graph = null;
		NodeList2[] xs = layers;
		layers = null;
		groupOf = null;
		scratchA = null;
		scratchB = null;
		sourceComparator = null;
		reverseComparator = null;
		return xs;
	}

	/**
	 * Inclusive, so a zero budget still passes within the same millisecond as initialize.
	 */
	private boolean withinTimeBudget() {
		return System.currentTimeMillis() - startTime <= timeBudget;
	}

	/**
	 * Gives each node a random integer key, stored in the float array, and orders every edge list
	 * by the key at the far end. The new edge order changes the path of the next depth-first
	 * visit.
	 */
	private void assignSortKeys() {
		for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
			sortKeys[cursor.node().index()] = random.nextInt();
		}
		// Keys are cast back to int for comparison, reusing the array that later holds the float
		// sort keys.
		graph.sortEdges(new Comparator() {
			public int compare(Object p1, Object p2) {
				return Sorter.compareInts((int) sortKeys[((Edge) p1).source().index()],
						(int) sortKeys[((Edge) p2).source().index()]);
			}
		}, new Comparator() {
			public int compare(Object p1, Object p2) {
				return Sorter.compareInts((int) sortKeys[((Edge) p1).target().index()],
						(int) sortKeys[((Edge) p2).target().index()]);
			}
		});
	}

	/**
	 * Empties every layer and refills it in the preorder of an undirected depth-first visit, so
	 * nodes reached close together start close together. With construct set, the edge lists are
	 * first shuffled by random keys, which gives a different visit each time.
	 */
	void resetLayers(boolean construct) {
		for (int li = 0; li < layers.length; li++) {
			layers[li].clear();
		}
		// positions are zeroed before the horizontal sort, so that sort does not use slots from
		// the previous order.
		if (construct) {
			assignSortKeys();
			Arrays.fill(positions, 0);
			graph.sortEdges(null, horizontalComparator);
		}
		// Starts from a node on the lowest layer index and stops early at a node on layer 0. The
		// graph must not be empty, since firstNode seeds the search.
		Node2 y = graph.firstNode();
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			if (layering.getInt(y) > layering.getInt(e.node())) {
				y = e.node();
				if (layering.getInt(y) == 0)
					break;
			}
		}

		// setVisitAll makes the visit reach every component, so each node is appended to its layer
		// exactly once.
		NodeVisitor m = new NodeVisitor() {
			protected void preVisit(Node2 node, int index) {
				int layer = layering.getInt(node);
				layers[layer].addLast(node);
			}
		};
		m.setDirectedMode(false);
		m.setVisitAll(true);
		m.start(graph, y);
		// positions are derived from the newly built list order.
		refreshPositions();
	}

	private void applyComparators() {
		graph.sortEdges(upperComparator, lowerComparator);
	}

	/**
	 * Sorts edges, sums crossings between each pair of adjacent layers, then adds crossings among
	 * the ports at each node. When both port arrays exist, countCrossingsAlt does the whole count
	 * instead.
	 */
	int countCrossings() {
		// The port-aware count needs both sides, since its comparators read all four port arrays.
		if (upperPortSide != null && lowerPortSide != null) {
			return countCrossingsAlt();
		}
		// Counting walks edge lists in order, so they must be sorted by the current positions
		// first.
		applyComparators();
		int crossings = 0;
		for (int li = 1; li < layers.length; li++) {
			crossings += layerDifference(layers[li - 1], layers[li]);
		}
		int portCrossings = 0;
		// At one node, an edge on a lower side crosses each earlier NONE or UPPER edge, and a NONE
		// edge crosses each earlier UPPER edge. For sides UPPER, NONE, LOWER in that order the
		// adds are 0, 1 and 2, so 3 in total.
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Node2 y = e.node();
			if (upperPortSide != null) {
				int upperCount = 0;
				int lowerCount = 0;
				int noneCount = 0;
				// Edges are taken in sorted order, so "earlier" means earlier in the current edge
				// order.
				for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
					switch (upperPortSide[h.index()]) {
					case SIDE_FAR_LOWER:
					case SIDE_LOWER:
						lowerCount++;
						portCrossings += noneCount + upperCount;
						break;
					case SIDE_NONE:
						noneCount++;
						portCrossings += upperCount;
						break;
					case SIDE_UPPER:
						upperCount++;
						break;
					default:
						break;
					}
				}
			}
			if (lowerPortSide != null) {
				int upperCount = 0;
				int lowerCount = 0;
				int noneCount = 0;
				for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
					switch (lowerPortSide[h.index()]) {
					case SIDE_FAR_LOWER:
					case SIDE_LOWER:
						lowerCount++;
						portCrossings += noneCount + upperCount;
						break;
					case SIDE_NONE:
						noneCount++;
						portCrossings += upperCount;
						break;
					case SIDE_UPPER:
						upperCount++;
						break;
					default:
						break;
					}
				}
			}
		}
		crossings += portCrossings;
		return crossings;
	}

	/**
	 * Walks the upper layer a1 and the lower layer a2 in step, so each upper node at slot p is
	 * handled just before the lower node at slot p. scratchA holds upper endpoints still waiting
	 * to be closed, and scratchB holds lower endpoints. The loops after the first one finish the
	 * longer layer.
	 */
	private int layerDifference(CandidateList a1, CandidateList a2) {
		ListCell l = a1.firstCell();
		ListCell l1 = a2.firstCell();
		scratchA.clear();
		scratchB.clear();
		int crossings = 0;
		// For edges u0 to v1 and u1 to v0 the calls add 0, 0, 1 and 0, giving the one true
		// crossing.
		while (l != null && l1 != null) {
			crossings = crossings + countNodeCrossings((Node2) l.getInfo(), scratchA, scratchB, true)
					+ countNodeCrossings((Node2) l1.getInfo(), scratchB, scratchA, false);
			l = l.succ();
			l1 = l1.succ();
		}
		while (l != null) {
			crossings += countNodeCrossings((Node2) l.getInfo(), scratchA, scratchB, true);
			l = l.succ();
		}
		while (l1 != null) {
			crossings += countNodeCrossings((Node2) l1.getInfo(), scratchB, scratchA, false);
			l1 = l1.succ();
		}
		return crossings;
	}

	/**
	 * Closes the edges that end at node and opens those that lead to the other layer. Each closed
	 * entry crosses every entry still open from the other side (numLefts times a2.size()) and
	 * every non-matching entry that lies before it in a1 (numBetween).
	 */
	private int countNodeCrossings(Node2 node, CandidateList a1, CandidateList a2, boolean fwd) {
		int numLefts = 0;
		int numBetween = 0;
		int total = 0;
		int idx = node.index();
		int pos = positions[idx];
		// The scan stops after the last cell appended for this node, and every matching cell is
		// removed on the way; resetting nodeLinks keeps the state clean for the next pair of
		// layers.
		if (nodeLinks[idx] != null) {
			ListCell stop = nodeLinks[idx].succ();
			ListCell l1 = a1.firstCell();
			while (l1 != stop) {
				if (l1.getInfo() == node) {
					numLefts++;
					total += numBetween;
					a1.removeCell(l1);
				} else {
					numBetween++;
				}
				l1 = l1.succ();
			}
			nodeLinks[idx] = null;
		}
		// Example: u1 closes one entry while one entry from u0 is still open in a2, which gives 1
		// times 1 plus 0, so 1.
		int result = numLefts * a2.size() + total;
		// Upper nodes open with >= because the lower node at the same slot is handled after them;
		// lower nodes open with > because the upper node at that slot has already been handled.
		if (fwd) {
			for (Edge h = node.firstOutEdge(); h != null; h = h.nextOutEdge()) {
				Node2 y1 = h.target();
				int o1 = y1.index();
				if (positions[o1] >= pos) {
					nodeLinks[o1] = a2.addLast(y1);
				}
			}
			return result;
		}
		for (Edge h = node.firstInEdge(); h != null; h = h.nextInEdge()) {
			Node2 y1 = h.source();
			int o1 = y1.index();
			if (positions[o1] > pos) {
				nodeLinks[o1] = a2.addLast(y1);
			}
		}
		return result;
	}

	/**
	 * Port-aware count, edge by edge. Edge lists are first sorted by side and rank, then the same
	 * interleaved walk as layerDifference runs on each pair of adjacent layers, taken from the
	 * bottom pair upward.
	 */
	private int countCrossingsAlt() {
		graph.sortEdges(sourceComparator, reverseComparator);
		int total = 0;
		// The sum does not depend on the order in which pairs are visited; scratch lists are
		// cleared per pair inside the callee.
		for (int i = layers.length - 1; i > 0; i--) {
			total += countLayerCrossingsAlt(layers[i - 1], layers[i]);
		}
		return total;
	}

	private int countLayerCrossingsAlt(CandidateList a1, CandidateList a2) {
		ListCell l = a1.firstCell();
		ListCell l1 = a2.firstCell();
		scratchA.clear();
		scratchB.clear();
		int total = 0;
		while (l != null && l1 != null) {
			total = total + countNodeCrossingsAlt((Node2) l.getInfo(), scratchA, scratchB, true)
					+ countNodeCrossingsAlt((Node2) l1.getInfo(), scratchB, scratchA, false);
			l = l.succ();
			l1 = l1.succ();
		}
		while (l != null) {
			total += countNodeCrossingsAlt((Node2) l.getInfo(), scratchA, scratchB, true);
			l = l.succ();
		}
		while (l1 != null) {
			total += countNodeCrossingsAlt((Node2) l1.getInfo(), scratchB, scratchA, false);
			l1 = l1.succ();
		}
		return total;
	}

	/**
	 * Every edge of node is handled once: a detached cell means node is the first endpoint, so the
	 * edge opens in a2; otherwise node closes it from a1. Edges must all close within a layer
	 * pair, because the null info marker is what the next call relies on.
	 */
	private int countNodeCrossingsAlt(Node2 node, CandidateList a1, CandidateList a2, boolean fwd) {
		int pos = positions[node.index()];
		sideCounts[0] = sideCounts[1] = sideCounts[2] = sideCounts[3] = 0;
		int total = 0;
		if (fwd) {
			for (Edge h = node.firstOutEdge(); h != null; h = h.nextOutEdge()) {
				int idx = h.index();
				ListCell l = edgeLinks[idx];
				// sideCounts records how many edges this node has opened on each side so far, for
				// the subtraction below.
				if (l.getInfo() == null) {
					a2.addLastCell(l);
					l.setInfo(h);
					sideCounts[upperPortSide[idx] + 2]++;
					continue;
				}
				// Closing sets info back to null, so the cell reads as detached for the next pair
				// of layers.
				a1.removeCell(l);
				l.setInfo(null);
				// A ranked edge is charged one crossing for each predecessor reached from its
				// cell, plus every edge open on the other side.
				if (upperRank[idx] > 0) {
					for (ListCell l1 = l; l1.pred() != null; l1 = l1.pred()) {
						total++;
					}
					total += a2.size();
					continue;
				}
				// An unranked edge crosses each earlier open edge whose other end lies further
				// right or that sits on a larger side value.
				int side = upperPortSide[idx];
				for (ListCell l1 = l.pred(); l1 != null; l1 = l1.pred()) {
					Edge h1 = (Edge) l1.getInfo();
					int p1 = positions[h1.source().index()];
					if (p1 > pos || upperPortSide[h1.index()] > side) {
						total++;
					}
				}
				// Adds the open edges of the other side, minus those this same node opened earlier
				// on the same side.
				switch (side) {
				case SIDE_FAR_LOWER:
					total += a2.size() - sideCounts[0];
					break;
				case SIDE_LOWER:
					total += a2.size() - sideCounts[1];
					break;
				case SIDE_NONE:
					total += a2.size() - sideCounts[2];
					break;
				case SIDE_UPPER:
					total += a2.size() - sideCounts[3];
					break;
				default:
					break;
				}
			}
			return total;
		}
		for (Edge h = node.firstInEdge(); h != null; h = h.nextInEdge()) {
			int idx = h.index();
			ListCell l = edgeLinks[idx];
			if (l.getInfo() == null) {
				a2.addLastCell(l);
				l.setInfo(h);
				sideCounts[lowerPortSide[idx] + 2]++;
				continue;
			}
			a1.removeCell(l);
			l.setInfo(null);
			if (lowerRank[idx] > 0) {
				for (ListCell l1 = l; l1.pred() != null; l1 = l1.pred()) {
					total++;
				}
				total += a2.size();
				continue;
			}
			int side = lowerPortSide[idx];
			for (ListCell l1 = l.pred(); l1 != null; l1 = l1.pred()) {
				Edge h1 = (Edge) l1.getInfo();
				int p1 = positions[h1.target().index()];
				if (p1 > pos || lowerPortSide[h1.index()] > side) {
					total++;
				}
			}
			switch (side) {
			case SIDE_FAR_LOWER:
				total += a2.size() - sideCounts[0];
				break;
			case SIDE_LOWER:
				total += a2.size() - sideCounts[1];
				break;
			case SIDE_NONE:
				total += a2.size() - sideCounts[2];
				break;
			case SIDE_UPPER:
				total += a2.size() - sideCounts[3];
				break;
			default:
				break;
			}
		}
		return total;
	}

	/**
	 * Returns the best crossing count found and leaves positions and the layer lists in that best
	 * order. Sweeps alternate direction until four sweeps in total have failed to improve, not
	 * necessarily in a row, or until time runs out or no crossings remain.
	 */
	int runCrossingReduction() {
		// With neither direction given, every group swap cost is 0, so this step only gathers each
		// group's layer members into one block.
		if (hasGroups)
			reorderAllGroups();
		Stats.tick();
		// Sweeps continue from the latest order even when it is worse; only an improvement is
		// copied into saved.
		int[] saved = snapshotPositions();
		int best = countCrossings();
		boolean down = true;
		int failures = 0;
		while (failures < 4 && withinTimeBudget() && best > 0) {
			int c = sweepAll(down);
			if (c < best) {
				savePositions(saved);
				best = c;
			} else {
				failures++;
			}
			down = !down;
		}
		// The last sweeps may have worsened the order, so the best one is restored and the lists
		// rebuilt from it.
		restorePositions(saved);
		rebuildNodeLists();

		// Chain straightening repeats down and up passes until a pass stops lowering the count. A
		// losing pass is undone by the restore that follows.
		if (compactLayers && best > 0) {
			boolean improving = true;
			while (improving && best > 0) {
				reorderDownward();
				reorderUpward();
				int c = countCrossings();
				if (c < best) {
					savePositions(saved);
					best = c;
				} else {
					improving = false;
				}
			}
			restorePositions(saved);
			rebuildNodeLists();
		}
		return best;
	}

	/**
	 * For each node that fans out into chains of in-degree one, out-degree one nodes, edges are
	 * put into buckets by depth below that node. Chain nodes are then given saved slots of nodes
	 * at the same depth in other chains.
	 */
	private void reorderDownward() {
		ObjectCursor j = collectDownEdges();
		int[] saved = snapshotPositions();
		CandidateList[][] a = new CandidateList[graph.nodeCount()][];
		// Layers are scanned from the last index down, so the first chain node found for a root
		// sizes its bucket array as layerDiff plus one.
		for (int i = layers.length - 1; i >= 0; i--) {
			for (ListCursor g = layers[i].cursor(); g.ok(); g.next()) {
				Node2 y = (Node2) g.current();
				if (y.inDegree() == 1 && y.outDegree() == 1
						&& (!hasGroups || groupOf[y.index()] == Integer.MIN_VALUE)) {
					Node2 y2 = (Node2) j.get(y.firstOutEdge());
					if (y2 != null && a[y2.index()] == null) {
						int d = layerDiff(y, y2);
						CandidateList[] chains = a[y2.index()] = new CandidateList[d + 1];
						for (int idx = chains.length - 1; idx >= 0; idx--) {
							chains[idx] = new CandidateList();
						}
					}
				}
			}
		}

		// Puts every chain edge into the bucket of its root at depth layerDiff minus one;
		// non-chain nodes add the in-edges that the map assigned to a root.
		for (int i = 0; i < layers.length; i++) {
			for (ListCursor g = layers[i].cursor(); g.ok(); g.next()) {
				Node2 y = (Node2) g.current();
				if (y.inDegree() == 1 && y.outDegree() == 1) {
					Node2 y2 = (Node2) j.get(y.firstOutEdge());
					if (y2 != null) {
						int o2 = y2.index();
						int d1 = layerDiff(y, y2) - 1;
						a[o2][d1].addLast(y.firstInEdge());
					}
				} else {
					for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
						Node2 y2 = (Node2) j.get(h);
						if (y2 != null) {
							int o2 = y2.index();
							int d1 = layerDiff(y, y2) - 1;
							a[o2][d1].addLast(h);
						}
					}
				}
			}
		}

		// Only roots have bucket arrays; a root's first mapped out-edge empties bucket 0, so later
		// edges of the same root fall through the while test.
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Node2 sourceY = e.node();
			if (a[sourceY.index()] == null) {
				continue;
			}
			for (Edge h = sourceY.firstOutEdge(); h != null; h = h.nextOutEdge()) {
				Node2 y2 = (Node2) j.get(h);
				if (y2 != null) {
					CandidateList[] ac = a[y2.index()];
					// Walks down the first entries of each bucket until a non-chain target marks
					// the deepest level, then climbs back through the last chain node's
					// predecessors. Each climbed node takes the saved slot of the target of the
					// edge popped at the next shallower level.
					while (ac[0].size() > 0) {
						int k = 0;
						Edge h2 = (Edge) ac[k].first();
						Node2 targetY = h2.target();
						// walk down to the level where the chain ends
						while (targetY.inDegree() == 1 && targetY.outDegree() == 1) {
							k++;
							h2 = (Edge) ac[k].first();
							targetY = h2.target();
						}
						((Edge) ac[k].pop()).target();
						k--;
						Node2 sourceOther = h2.source();
						Edge h1 = (Edge) ac[k].pop();
						targetY = h1.target();
						// A slot is written only when it differs from the saved one;
						// rebuildNodeLists then rewrites the layer lists from the new positions.
						while (k >= 0) {
							if (saved[sourceOther.index()] != saved[targetY.index()]) {
								positions[sourceOther.index()] = saved[targetY.index()];
							}
							sourceOther = sourceOther.firstInEdge().source();
							if (--k >= 0) {
								h1 = (Edge) ac[k].pop();
								targetY = h1.target();
							}
						}
					}
				}
			}
		}
		rebuildNodeLists();
		graph.disposeEdgeMap(j);
	}

	/**
	 * Mirror of reorderDownward for nodes with fan-in: chains are followed upward through
	 * in-edges, buckets are filled from the last layer index down, and chain nodes take the saved
	 * slots of sources at matching depth.
	 */
	private void reorderUpward() {
		ObjectCursor j = collectUpEdges();
		int[] saved = snapshotPositions();
		CandidateList[][] a = new CandidateList[graph.nodeCount()][];
		for (int i = 0; i < layers.length; i++) {
			for (ListCursor g = layers[i].cursor(); g.ok(); g.next()) {
				Node2 y = (Node2) g.current();
				if (y.inDegree() == 1 && y.outDegree() == 1
						&& (!hasGroups || groupOf[y.index()] == Integer.MIN_VALUE)) {
					Node2 y2 = (Node2) j.get(y.firstInEdge());
					if (y2 != null && a[y2.index()] == null) {
						int d = layerDiff(y2, y);
						CandidateList[] chains = a[y2.index()] = new CandidateList[d + 1];
						for (int idx = chains.length - 1; idx >= 0; idx--) {
							chains[idx] = new CandidateList();
						}
					}
				}
			}
		}

		for (int i = layers.length - 1; i >= 0; i--) {
			for (ListCursor g = layers[i].cursor(); g.ok(); g.next()) {
				Node2 y = (Node2) g.current();
				if (y.inDegree() == 1 && y.outDegree() == 1) {
					Node2 y2 = (Node2) j.get(y.firstInEdge());
					if (y2 != null) {
						int o2 = y2.index();
						int d1 = layerDiff(y2, y) - 1;
						a[o2][d1].addLast(y.firstOutEdge());
					}
				} else {
					for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
						Node2 y2 = (Node2) j.get(h);
						if (y2 != null) {
							int o2 = y2.index();
							int d1 = layerDiff(y2, y) - 1;
							a[o2][d1].addLast(h);
						}
					}
				}
			}
		}

		// Same pop-and-assign loop as the downward case, walking targets instead of sources.
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Node2 ty1 = e.node();
			if (a[ty1.index()] == null) {
				continue;
			}
			for (Edge h1 = ty1.firstInEdge(); h1 != null; h1 = h1.nextInEdge()) {
				Node2 y2 = (Node2) j.get(h1);
				if (y2 != null) {
					CandidateList[] as = a[y2.index()];
					while (as[0].size() > 0) {
						int idx = 0;
						Edge h2 = (Edge) as[idx].first();
						Node2 kyz = h2.source();
						// walk up to the level where the chain ends
						while (kyz.inDegree() == 1 && kyz.outDegree() == 1) {
							idx++;
							h2 = (Edge) as[idx].first();
							kyz = h2.source();
						}
						((Edge) as[idx].pop()).source();
						idx--;
						Node2 ty2 = h2.target();
						h2 = (Edge) as[idx].pop();
						kyz = h2.source();
						while (idx >= 0) {
							if (saved[ty2.index()] != saved[kyz.index()]) {
								positions[ty2.index()] = saved[kyz.index()];
							}
							ty2 = ty2.firstOutEdge().target();
							if (--idx >= 0) {
								h2 = (Edge) as[idx].pop();
								kyz = h2.source();
							}
						}
					}
				}
			}
		}
		rebuildNodeLists();
	}

	/**
	 * Layer of the first argument minus layer of the second, whichever way the edge between them
	 * points.
	 */
	private int layerDiff(Node2 source, Node2 target) {
		return layering.getInt(source) - layering.getInt(target);
	}

	/**
	 * Maps every edge of every chain hanging below a node with two or more direct chain children
	 * to that node. For y, a, b, z with a and b as chain nodes, the edges y to a, a to b and b to
	 * z all map to y.
	 */
	private ObjectCursor collectDownEdges() {
		ObjectCursor j = Factory.createEdgeMap(new Node2[graph.edgeCount()]);
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Node2 y = e.node();
			if (y.outDegree() > 1) {
				int numNonInnerTargets = 0;
				for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
					Node2 y2 = h.target();
					if (y2.inDegree() == 1 && y2.outDegree() == 1
							&& (!hasGroups || groupOf[y2.index()] == Integer.MIN_VALUE)) {
						numNonInnerTargets++;
					}
				}
				// At least two chain children are needed, since one chain alone has no sibling to
				// align with.
				if (numNonInnerTargets > 1) {
					for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
						Edge h1 = h;
						Node2 targetY = h1.target();
						// The final edge that leaves the chain is mapped too, after the loop, so
						// the buckets see where each chain ends.
						if (targetY.inDegree() == 1 && targetY.outDegree() == 1) {
							while (targetY.inDegree() == 1 && targetY.outDegree() == 1) {
								j.set(h1, y);
								h1 = targetY.firstOutEdge();
								targetY = h1.target();
							}
							j.set(h1, y);
						}
					}
				}
			}
		}
		return j;
	}

	/**
	 * Upward mirror of collectDownEdges, starting from nodes with more than one in-edge and
	 * following chains through their in-edges.
	 */
	private ObjectCursor collectUpEdges() {
		ObjectCursor j = Factory.createEdgeMap(new Node2[graph.edgeCount()]);
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Node2 y = e.node();
			if (y.inDegree() > 1) {
				int numNonInnerSources = 0;
				for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
					Node2 y2 = h.source();
					if (y2.inDegree() == 1 && y2.outDegree() == 1
							&& (!hasGroups || groupOf[y2.index()] == Integer.MIN_VALUE)) {
						numNonInnerSources++;
					}
				}
				if (numNonInnerSources > 1) {
					for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
						Edge h1 = h;
						Node2 sourceY = h1.source();
						if (sourceY.inDegree() == 1 && sourceY.outDegree() == 1) {
							while (sourceY.inDegree() == 1 && sourceY.outDegree() == 1) {
								j.set(h1, y);
								h1 = sourceY.firstInEdge();
								sourceY = h1.source();
							}
							j.set(h1, y);
						}
					}
				}
			}
		}
		return j;
	}

	/**
	 * Places the nodes of each layer in a random permutation. Each value from random.distinctInts
	 * is used as a slot in nodeOrder, so the values must be distinct and below the layer size.
	 */
	private void assignOrder() {
		for (int li = 0; li < layers.length; li++) {
			CandidateList a1 = layers[li];
			// Cells first fill nodeOrder at the random slots, then take their nodes back in slot
			// order, so positions match the new cell order.
			int[] metric = random.distinctInts(a1.size(), 0, a1.size());
			int idx = 0;
			for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
				Node2 y = (Node2) l.getInfo();
				nodeOrder[metric[idx]] = y;
				idx++;
			}
			idx = 0;
			for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
				Node2 y = nodeOrder[idx];
				l.setInfo(y);
				positions[y.index()] = idx;
				idx++;
			}
		}
	}

	/**
	 * A down pass reorders layers 1 to the last index against the layer above; an up pass reorders
	 * the last but one down to 0 against the layer below. The returned count is taken after the
	 * optional swap passes.
	 */
	private int sweepAll(boolean down) {
		if (down) {
			for (int li = 1; li < layers.length; li++) {
				sweepDown(li);
			}
		} else {
			for (int li = layers.length - 2; li >= 0; li--) {
				sweepUp(li);
			}
		}
		if (backwardSweep) {
			improveAllLayers();
		}
		return countCrossings();
	}

	/**
	 * Keys come from the slots of in-edge sources in the layer above. With backward sweep set, the
	 * in-edges are resorted, adjacent nodes are swapped on in-edge crossings, and the layer above
	 * resorts its out-edges to the new slots.
	 */
	void sweepDown(int li) {
		NodeList2 above = layers[li - 1];
		NodeList2 current = layers[li];
		int size = above.size();
		int size1 = current.size();
		for (ListCell l = current.firstCell(); l != null; l = l.succ()) {
			Node2 y = (Node2) l.getInfo();
			int o = y.index();
			switch (mode) {
			case MODE_BARYCENTER:
				sortKeys[o] = averagePosition(y, size1, false, size);
				break;
			case MODE_MEDIAN:
				sortKeys[o] = medianPosition(y, size1, false, size);
				break;
			default:
				break;
			}
			// The small term keeps the current order among equal keys: with 5 nodes above, a node
			// in slot 3 adds 3 / 1000 = 0.003.
			sortKeys[o] += (float) positions[o] / (size * 200);
		}
		sortLayer(current, keyComparator);
		// The edge resorting must follow the new order, because the swap counts walk edge lists
		// sorted by slot.
		if (backwardSweep) {
			resortLayerEdges(current, true, false);
			swapAdjacentNodes(current, true, false);
			resortLayerEdges(above, false, true);
		}
		// Runs after the sort, so group members pulled apart by the keys are gathered again.
		if (hasGroups) {
			reorderGroup(li, true, false);
		}
	}

	/**
	 * Mirror of sweepDown against the layer below, using out-edges, with the layer below resorting
	 * its in-edges afterwards.
	 */
	void sweepUp(int li) {
		NodeList2 below = layers[li + 1];
		NodeList2 current = layers[li];
		int size = below.size();
		int size1 = current.size();
		for (ListCell l = current.firstCell(); l != null; l = l.succ()) {
			Node2 y = (Node2) l.getInfo();
			int o = y.index();
			switch (mode) {
			case MODE_BARYCENTER:
				sortKeys[o] = averagePosition(y, size1, true, size);
				break;
			case MODE_MEDIAN:
				sortKeys[o] = medianPosition(y, size1, true, size);
				break;
			default:
				break;
			}
			sortKeys[o] += (float) positions[o] / (size * 200);
		}
		sortLayer(current, keyComparator);
		if (backwardSweep) {
			resortLayerEdges(current, false, true);
			swapAdjacentNodes(current, false, true);
			resortLayerEdges(below, true, false);
		}
		if (hasGroups) {
			reorderGroup(li, false, true);
		}
	}

	/**
	 * Median slot of the neighbors. With the down flag the neighbors are out-edge targets,
	 * otherwise in-edge sources. Port sides shift a value by -0.31, -0.3 or +0.3, and ranks add
	 * 0.01 each, so ports on one neighbor still order among themselves.
	 */
	private float medianPosition(Node2 y, int l, boolean down, int i) {
		int j = 0;
		if (down) {
			for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
				float pos = positions[h.target().index()];
				if (lowerPortSide != null) {
					int idx = h.index();
					switch (lowerPortSide[idx]) {
					case SIDE_FAR_LOWER:
						pos -= 0.31F;
						break;
					case SIDE_LOWER:
						pos -= 0.3F;
						break;
					case SIDE_UPPER:
						pos += 0.3F;
						break;
					default:
						break;
					}
					// Rank 2 on SIDE_UPPER turns slot 4 into 4 + 0.3 + 0.02 = 4.32.
					pos += lowerRank[idx] * 0.01F;
				}
				medianBuffer[j] = pos;
				j++;
			}
		} else {
			for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
				float pos = positions[h.source().index()];
				if (upperPortSide != null) {
					int idx = h.index();
					switch (upperPortSide[idx]) {
					case SIDE_FAR_LOWER:
						pos -= 0.31F;
						break;
					case SIDE_LOWER:
						pos -= 0.3F;
						break;
					case SIDE_UPPER:
						pos += 0.3F;
						break;
					default:
						break;
					}
					pos += upperRank[idx] * 0.01F;
				}
				medianBuffer[j] = pos;
				j++;
			}
		}
		// Only the first j entries hold this node's values; later entries are left over from
		// earlier nodes.
		Arrays.sort(medianBuffer, 0, j);
		int m = j >> 1;
		// A node with no neighbors keeps its relative place, scaled to the neighbor layer size:
		// slot 2 of 5 against 9 nodes gives 8 * 2 / 4 = 4.
		if (j == 0) {
			return (float) ((i - 1) * positions[y.index()]) / (l - 1);
		}
		if (j % 2 == 1)
			return medianBuffer[m];
		if (j == 2)
			return (medianBuffer[0] + medianBuffer[1]) * 0.5f;
		// For an even count above two, the two middle values are weighted by the spread of the
		// opposite half. Values 0, 1, 4, 10 give left 1 and right 6, so (1 * 6 + 4 * 1) / 7 =
		// 1.43.
		float left = medianBuffer[m - 1] - medianBuffer[0];
		float right = medianBuffer[j - 1] - medianBuffer[m];
		if (left == 0 && right == 0)
			return (medianBuffer[m - 1] + medianBuffer[m]) * 0.5f;
		return (medianBuffer[m - 1] * right + medianBuffer[m] * left) / (left + right);
	}

	/**
	 * Mean of the neighbor slots with the same port offsets as medianPosition; neighbors at 1 and
	 * 4 with one SIDE_UPPER rank 2 edge give (1 + 4 + 0.32) / 2 = 2.66.
	 */
	private float averagePosition(Node2 y, int l, boolean down, int i) {
		float value = 0;
		int neighborCount = down ? y.outDegree() : y.inDegree();
		// Same scaled fallback as in medianPosition when there are no neighbors.
		if (neighborCount == 0) {
			value = (float) ((i - 1) * positions[y.index()]) / (l - 1);
			return value;
		}
		if (down) {
			for (Edge h = y.firstOutEdge(); h != null; h = h.nextOutEdge()) {
				value += (float) positions[h.target().index()];
				if (lowerPortSide != null) {
					int idx = h.index();
					switch (lowerPortSide[idx]) {
					case SIDE_FAR_LOWER:
						value -= 0.31F;
						break;
					case SIDE_LOWER:
						value -= 0.3F;
						break;
					case SIDE_UPPER:
						value += 0.3F;
						break;
					default:
						break;
					}
					value += lowerRank[idx] * 0.01F;
				}
			}
			value /= (float) neighborCount;
			return value;
		}
		for (Edge h = y.firstInEdge(); h != null; h = h.nextInEdge()) {
			value += (float) positions[h.source().index()];
			if (upperPortSide != null) {
				int idx = h.index();
				switch (upperPortSide[idx]) {
				case SIDE_FAR_LOWER:
					value -= 0.31F;
					break;
				case SIDE_LOWER:
					value -= 0.3F;
					break;
				case SIDE_UPPER:
					value += 0.3F;
					break;
				default:
					break;
				}
				value += upperRank[idx] * 0.01F;
			}
		}
		value /= (float) neighborCount;
		return value;
	}

	private void savePositions(int[] saved) {
		System.arraycopy(positions, 0, saved, 0, saved.length);
	}

	private void restorePositions(int[] saved) {
		System.arraycopy(saved, 0, positions, 0, saved.length);
	}

	/**
	 * Copies positions into a new array, which later calls to savePositions and restorePositions
	 * reuse.
	 */
	private int[] snapshotPositions() {
		int[] saved = new int[positions.length];
		savePositions(saved);
		return saved;
	}

	/**
	 * Sets each node's slot from its cell order, layer by layer.
	 */
	private void refreshPositions() {
		for (int li = 0; li < layers.length; li++) {
			int idx = 0;
			for (ListCell l = layers[li].firstCell(); l != null; l = l.succ()) {
				positions[((Node2) l.getInfo()).index()] = idx;
				idx++;
			}
		}
	}

	/**
	 * Inverse of refreshPositions: puts the cells of each layer into slot order. Slots in each
	 * layer must form 0 to size minus 1 without repeats, or nodes overwrite each other in
	 * nodeOrder.
	 */
	private void rebuildNodeLists() {
		for (int li = 0; li < layers.length; li++) {
			CandidateList a1 = layers[li];
			for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
				Node2 y = (Node2) l.getInfo();
				nodeOrder[positions[y.index()]] = y;
			}
			int idx = 0;
			for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
				l.setInfo(nodeOrder[idx]);
				idx++;
			}
		}
	}

	/**
	 * Sorts one layer's nodes with the comparator and writes both the new cell order and the new
	 * slots.
	 */
	private void sortLayer(CandidateList a1, Comparator comparator) {
		ListCursor g = a1.cursor();
		for (int idx = 0; idx < a1.size(); idx++) {
			nodeOrder[idx] = (Node2) g.current();
			g.next();
		}
		Sorter.sortRange(nodeOrder, 0, a1.size(), comparator);
		int idx = 0;
		for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
			l.setInfo(nodeOrder[idx]);
			positions[nodeOrder[idx].index()] = idx;
			idx++;
		}
	}

	private void log(String message) {
		System.out.println(message);
	}

	/**
	 * Runs the swap passes over every layer from the first to the last index.
	 */
	private void improveAllLayers() {
		improveRange(0, layers.length - 1);
	}

	/**
	 * Repeats passes over layers i to i2 in either direction, resorting both edge lists at each
	 * node before testing swaps on both sides. A pass repeats while its swap step reports a strict
	 * improvement; tie swaps alone do not cause another pass.
	 */
	void improveRange(int i, int i2) {
		if (i <= i2) {
			boolean improved = true;
			while (improved) {
				improved = false;
				for (int li = i; li <= i2; li++) {
					NodeList2 x = layers[li];
					resortNodes(x);
					improved = swapAdjacentNodes(x, true, true);
				}
			}
			return;
		}
		// Reached when i > i2; walks the layer indices downward instead.
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int li = i; li >= i2; li--) {
				NodeList2 x = layers[li];
				resortNodes(x);
				improved = swapAdjacentNodes(x, true, true);
			}
		}
	}

	/**
	 * Both edge lists at each node must follow current slots, because the pairwise counts walk
	 * them in order.
	 */
	private void resortNodes(NodeList2 x) {
		for (NodeCursor e = x.nodes(); e.ok(); e.next()) {
			e.node().sortOutEdges(lowerComparator);
			e.node().sortInEdges(upperComparator);
		}
	}

	/**
	 * The up flag resorts in-edges and the down flag resorts out-edges.
	 */
	private void resortLayerEdges(NodeList2 x, boolean up, boolean down) {
		for (NodeCursor e = x.nodes(); e.ok(); e.next()) {
			if (down) {
				e.node().sortOutEdges(lowerComparator);
			}
			if (up) {
				e.node().sortInEdges(upperComparator);
			}
		}
	}

	/**
	 * Bubble passes left to right, then right to left, over neighboring pairs. With m1 it counts
	 * crossings of in-edges, and with m2 crossings of out-edges, before and after a swap. A swap
	 * happens on strict gain, or on a tie when both directions are counted. Returns true only if
	 * some swap strictly lowered the count.
	 */
	boolean swapAdjacentNodes(NodeList2 x, boolean m1, boolean m2) {
		boolean improved = false;
		ListCell l = x.firstCell();
		for (int idx = 0; idx < x.size() - 1; idx++) {
			ListCell prev = l;
			l = prev.succ();
			Node2 n1 = (Node2) prev.getInfo();
			Node2 n2 = (Node2) l.getInfo();
			// A pair is never swapped across a group border: both nodes must be ungrouped or share
			// the same group.
			if (hasGroups) {
				int g1 = groupOf[n1.index()];
				int g2 = groupOf[n2.index()];
				if ((g1 != Integer.MIN_VALUE || g2 != Integer.MIN_VALUE) && g1 != g2) {
					continue;
				}
			}
			int cBefore = 0;
			int cAfter = 0;
			// In the forward pass the after-count is skipped when only one side is checked and
			// nothing crosses; both counts stay 0, so no swap follows.
			if (m1) {
				cBefore = countOutgoingCrossings(n1, n1.firstInEdge(), n2, n2.firstInEdge());
				if (m2 || cBefore > 0) {
					cAfter = countOutgoingCrossings(n2, n2.firstInEdge(), n1, n1.firstInEdge());
				}
			}
			if (m2) {
				cBefore += countIncomingCrossings(n1, n1.firstOutEdge(), n2, n2.firstOutEdge());
				if (m1 || cBefore > 0) {
					cAfter += countIncomingCrossings(n2, n2.firstOutEdge(), n1, n1.firstOutEdge());
				}
			}
			// Tie swaps shuffle equal pairs so that later passes can try other orders; only a
			// strict gain marks progress.
			if (cBefore > cAfter || m1 && m2 && cAfter == cBefore) {
				if (cBefore > cAfter) {
					improved = true;
				}
				int p = positions[n1.index()];
				positions[n1.index()] = positions[n2.index()];
				positions[n2.index()] = p;
				// After a swap the cell l holds n1, so n1 is compared with the next node too and
				// can move several slots in one pass.
				l.setInfo(n1);
				prev.setInfo(n2);
			}
		}
		// The backward pass computes both counts unconditionally for each direction it checks.
		l = x.lastCell();
		for (int idx = x.size() - 1; idx > 0; idx--) {
			ListCell next = l;
			l = next.pred();
			Node2 n1 = (Node2) l.getInfo();
			Node2 n2 = (Node2) next.getInfo();
			if (hasGroups) {
				int g1 = groupOf[n1.index()];
				int g2 = groupOf[n2.index()];
				if ((g1 != Integer.MIN_VALUE || g2 != Integer.MIN_VALUE) && g1 != g2) {
					continue;
				}
			}
			int cBefore = 0;
			int cAfter = 0;
			if (m1) {
				cBefore = countOutgoingCrossings(n1, n1.firstInEdge(), n2, n2.firstInEdge());
				cAfter = countOutgoingCrossings(n2, n2.firstInEdge(), n1, n1.firstInEdge());
			}
			if (m2) {
				cBefore += countIncomingCrossings(n1, n1.firstOutEdge(), n2, n2.firstOutEdge());
				cAfter += countIncomingCrossings(n2, n2.firstOutEdge(), n1, n1.firstOutEdge());
			}
			if (cBefore > cAfter || m1 && m2 && cAfter == cBefore) {
				if (cBefore > cAfter) {
					improved = true;
				}
				int p = positions[n1.index()];
				positions[n1.index()] = positions[n2.index()];
				positions[n2.index()] = p;
				next.setInfo(n1);
				l.setInfo(n2);
			}
		}
		return improved;
	}

	/**
	 * Computed on first use and then reused for the life of the instance.
	 */
	private int maxLabel() {
		if (cachedMaxLabel < 0) {
			cachedMaxLabel = computeMaxLabel();
		}
		return cachedMaxLabel;
	}

	/**
	 * One more than the largest integer group value; values 2 and 7 give 8, and no values give 0.
	 */
	private int computeMaxLabel() {
		int max = -1;
		for (NodeCursor e = graph.nodes(); e.ok(); e.next()) {
			Object o = getGroupValue(e.node());
			if (o instanceof Number) {
				max = Math.max(max, ((Number) o).intValue());
			}
		}
		return max + 1;
	}

	/**
	 * Passing neither direction makes every cost 0, so each group is gathered around its middle
	 * foreign nodes.
	 */
	private void reorderAllGroups() {
		for (int li = 0; li < layers.length; li++) {
			reorderGroup(li, false, false);
		}
	}

	/**
	 * For each group of the layer with at least two members, finds the first and last member and
	 * moves every foreign node between them out, some before the block and the rest after. Groups
	 * are taken in ascending order, so groups with smaller values are already contiguous.
	 */
	private void reorderGroup(int li, boolean up, boolean down) {
		int[] ids = groupIds[li];
		if (ids == null) {
			return;
		}
		CandidateList a1 = layers[li];
		CandidateList a2 = new CandidateList();
		CandidateList a3 = new CandidateList();
		for (int grpIndex = 0; grpIndex < ids.length; grpIndex++) {
			int group = ids[grpIndex];
			ListCell groupCandStart = null;
			ListCell groupCandEnd = null;
			a2.clear();
			a3.clear();
			// Stops at the first member and then scans to the end of the layer for the last one.
			for (ListCell l = a1.firstCell(); l != null; l = l.succ()) {
				if (inGroup(group, (Node2) l.getInfo())) {
					groupCandEnd = l;
					groupCandStart = l;
					for (ListCell pos = l.succ(); pos != null; pos = pos.succ()) {
						if (inGroup(group, (Node2) pos.getInfo())) {
							groupCandEnd = pos;
						}
					}
					break;
				}
			}
			// Also true when the layer has no member, since both cells are then null.
			if (groupCandStart == groupCandEnd) {
				continue;
			}
			// members of the group go to a2, the nodes between them to a3
			ListCell pos = groupCandStart;
			a2.addFirst(pos);
			pos = pos.succ();
			while (pos != groupCandEnd) {
				if (inGroup(group, (Node2) pos.getInfo())) {
					a2.addLast(pos);
				} else {
					a3.addLast(pos);
				}
				pos = pos.succ();
			}
			a2.addLast(pos);
			// Members that are already adjacent need no move.
			if (a3.size() <= 0) {
				continue;
			}
			// Costs are computed lazily; Integer.MAX_VALUE marks an entry not yet computed.
			ListCell[] groupCand = new ListCell[a3.size()];
			a3.toArray(groupCand);
			int[] costs = new int[groupCand.length];
			Arrays.fill(costs, Integer.MAX_VALUE);
			int last = groupCand.length - 1;
			int lastCost = groupSwapCost(group, a1, a2, groupCand[last], up, down);
			boolean lastNegative = lastCost < 0;
			costs[last] = lastCost;
			// number of candidates that are moved in front of the group
			int split;
			// Finds split, the boundary in the foreign run. Costs are negative when placing a node
			// before the group gives fewer crossings, and the binary search moves lo to a mid with
			// negative cost or, at cost 0, to a mid in the first half.
			decide: {
				// A single foreign node is settled from its own cost alone.
				if (groupCand.length == 1) {
					split = lastNegative ? 0 : 1;
					break decide;
				}
				// A negative cost for the last candidate moves every candidate in front.
				if (lastNegative) {
					split = groupCand.length;
					break decide;
				}
				int cost = groupSwapCost(group, a1, a2, groupCand[0], up, down);
				boolean firstNegative = cost < 0;
				costs[0] = cost;
				// When the first cost is also not negative and not both ends are zero, all
				// candidates go after the block.
				boolean bothZero = costs[0] == 0 && costs[last] == 0;
				if (!firstNegative && !bothZero) {
					split = 0;
					break decide;
				}
				// Both ends at zero split the candidates evenly: 4 candidates put 2 before and 2
				// after.
				if (bothZero) {
					split = groupCand.length / 2;
				} else {
					// Binary search between the two ends; with 6 candidates it probes slot 2 and
					// then slot 1 or slot 3 and 4 as lo and hi narrow.
					int hi = last;
					int lo = 0;
					while (hi - lo > 1) {
						int mid = lo + (hi - lo) / 2;
						cost = groupSwapCost(group, a1, a2, groupCand[mid], up, down);
						costs[mid] = cost;
						boolean moveLow;
						if (cost == 0) {
							moveLow = mid < groupCand.length / 2;
						} else {
							moveLow = cost < 0;
						}
						if (moveLow) {
							lo = mid;
						} else {
							hi = mid;
						}
					}
					split = lo;
				}
				// If the node at the split belongs to an already placed group with a smaller
				// value, the split is moved to that group's edge so its run is not cut in two. The
				// whole run moves only when the summed costs of its members favour it.
				Node2 lastCand = (Node2) groupCand[split].getInfo();
				int otherGroup = groupOf[lastCand.index()];
				if (otherGroup != Integer.MIN_VALUE && otherGroup < group) {
					if (cost > 0) {
						while (split > 0 && inGroup(otherGroup, (Node2) groupCand[split - 1].getInfo())) {
							split--;
						}
						if (costs[split] == Integer.MAX_VALUE) {
							costs[split] = groupSwapCost(group, a1, a2, groupCand[split], up, down);
						}
						if (costs[split] < 0) {
							int sum = 0;
							int idx = split;
							while (idx < groupCand.length && inGroup(otherGroup, (Node2) groupCand[idx].getInfo())) {
								if (costs[idx] == Integer.MAX_VALUE) {
									costs[idx] = groupSwapCost(group, a1, a2, groupCand[idx], up, down);
								}
								sum += costs[idx];
								idx++;
							}
							if (sum < 0) {
								split = idx;
							}
						}
						break decide;
					}
					while (split < groupCand.length && inGroup(otherGroup, (Node2) groupCand[split].getInfo())) {
						split++;
					}
					if (costs[split - 1] == Integer.MAX_VALUE) {
						costs[split - 1] = groupSwapCost(group, a1, a2, groupCand[split - 1], up, down);
					}
					if (costs[split - 1] >= 0) {
						int sum = 0;
						int idx = split - 1;
						while (idx >= 0 && inGroup(otherGroup, (Node2) groupCand[idx].getInfo())) {
							if (costs[idx] == Integer.MAX_VALUE) {
								costs[idx] = groupSwapCost(group, a1, a2, groupCand[idx], up, down);
							}
							sum += costs[idx];
							idx--;
						}
						if (sum > 0) {
							split = idx + 1;
						}
					}
				}
			}
			// Inserting each candidate before the first member, in index order, keeps their
			// relative order; the loop after this one inserts from the end after the last member,
			// which keeps their order too.
			for (int idx = 0; idx < split; idx++) {
				a1.removeCell(groupCand[idx]);
				a1.insertCellBefore(groupCand[idx], groupCandStart);
			}
			for (int idx = groupCand.length - 1; idx >= split; idx--) {
				a1.removeCell(groupCand[idx]);
				a1.insertCellAfter(groupCand[idx], groupCandEnd);
			}
			renumberNodes(a1);
		}
	}

	/**
	 * Tries the candidate just before the first member and then just after the last, then puts it
	 * back before its old successor. cost1 counts crossings with members that lay to its left,
	 * cost2 with members that lay to its right, and the result is cost1 minus cost2.
	 */
	private int groupSwapCost(int group, CandidateList a1, CandidateList a2, ListCell sourceCandCand,
			boolean up, boolean down) {
		if (!up && !down) {
			return 0;
		}
		int cost1 = 0;
		int cost2 = 0;
		Node2 y = (Node2) sourceCandCand.getInfo();
		sourceCandCand.pred();
		ListCell nprev = sourceCandCand.succ();
		// Slot plus one taken before the move; after the renumbering, members that were left of
		// the candidate sit below this bound.
		int nend = positions[((Node2) sourceCandCand.getInfo()).index()] + 1;
		a1.removeCell(sourceCandCand);
		// Neighbor edge lists are resorted after every move because the pairwise counts depend on
		// their order.
		a1.insertCellBefore(sourceCandCand, (ListCell) a2.first());
		renumberNodes(a1);
		resortNeighbors(y, up, down);
		ListCell groupCandEnd = a2.firstCell();
		// a2 holds only members, so the inGroup test below passes for each entry; the loop stops
		// at the first member that lay right of the candidate.
		while (positions[((Node2) ((ListCell) groupCandEnd.getInfo()).getInfo()).index()] < nend) {
			Node2 groupCandTarget = (Node2) ((ListCell) groupCandEnd.getInfo()).getInfo();
			if (inGroup(group, groupCandTarget)) {
				if (up) {
					cost1 += countOutgoingCrossings(y, y.firstInEdge(), groupCandTarget, groupCandTarget.firstInEdge());
				}
				if (down) {
					cost1 += countIncomingCrossings(y, y.firstOutEdge(), groupCandTarget,
							groupCandTarget.firstOutEdge());
				}
			}
			groupCandEnd = groupCandEnd.succ();
		}

		// The second loop resumes where the first stopped, so each member is counted in exactly
		// one of the two costs.
		a1.removeCell(sourceCandCand);
		a1.insertCellAfter(sourceCandCand, (ListCell) a2.last());
		renumberNodes(a1);
		resortNeighbors(y, up, down);
		while (groupCandEnd != null) {
			Node2 groupCandTarget = (Node2) ((ListCell) groupCandEnd.getInfo()).getInfo();
			if (inGroup(group, groupCandTarget)) {
				if (up) {
					cost2 += countOutgoingCrossings(groupCandTarget, groupCandTarget.firstInEdge(), y, y.firstInEdge());
				}
				if (down) {
					cost2 += countIncomingCrossings(groupCandTarget, groupCandTarget.firstOutEdge(), y,
							y.firstOutEdge());
				}
			}
			groupCandEnd = groupCandEnd.succ();
		}
		// nprev is never null, because the candidate lies strictly between two members.
		a1.removeCell(sourceCandCand);
		a1.insertCellBefore(sourceCandCand, nprev);
		renumberNodes(a1);
		resortNeighbors(y, up, down);

		return cost1 - cost2;
	}

	/**
	 * Resorts the edge lists at the far ends of the node's edges so they reflect its new slot.
	 */
	private void resortNeighbors(Node2 y, boolean up, boolean down) {
		if (up) {
			for (EdgeCursor z = y.inEdges(); z.ok(); z.next()) {
				z.edge().source().sortOutEdges(lowerComparator);
			}
		}
		if (down) {
			for (EdgeCursor z = y.outEdges(); z.ok(); z.next()) {
				z.edge().target().sortInEdges(upperComparator);
			}
		}
	}

	/**
	 * Same as refreshPositions, for one list only.
	 */
	private void renumberNodes(CandidateList a1) {
		ListCell l = a1.firstCell();
		int idx = 0;
		while (l != null) {
			positions[((Node2) l.getInfo()).index()] = idx++;
			l = l.succ();
		}
	}

	/**
	 * Integer.MIN_VALUE marks ungrouped nodes, so it never counts as a group.
	 */
	private boolean inGroup(int group, Node2 y) {
		return group != Integer.MIN_VALUE && groupOf[y.index()] == group;
	}

	/**
	 * The provider is looked up on every call; without one, every node has no group value.
	 */
	private Object getGroupValue(Node2 y) {
		DataProvider dp = graph.getDataProvider(groupKey);
		if (dp != null) {
			return dp.get(y);
		}
		return null;
	}

	/**
	 * Total crossings between the two nodes' edges on both sides, with source placed left of
	 * target.
	 */
	private int totalCrossings(Node2 source, Node2 target) {
		return countOutgoingCrossings(source, source.firstInEdge(), target, target.firstInEdge())
				+ countIncomingCrossings(source, source.firstOutEdge(), target, target.firstOutEdge());
	}

	/**
	 * Counts crossings between the out-edges of two nodes, with the first node placed left of the
	 * second. Both lists must be sorted by target slot. n1 and n2 are not read.
	 */
	private int countIncomingCrossings(Node2 n1, Edge h1, Node2 n2, Edge h2) {
		int e2 = 0;
		int cost = 0;
		// Merge walk: each edge of the first node adds the number of the second node's edges
		// already passed, whose targets lie strictly left of its own. Targets 2, 5 against 1, 3
		// give 1 + 2 = 3.
		while (h1 != null && h2 != null) {
			int p1 = positions[h1.target().index()];
			int p2 = positions[h2.target().index()];
			// Edges into the same target cross only through their ports: a higher side value on
			// the left edge, or the same side with both edges ranked and a higher rank.
			if (lowerPortSide != null && p1 == p2) {
				int ps1 = lowerPortSide[h1.index()];
				int ps2 = lowerPortSide[h2.index()];
				if (ps1 > ps2) {
					cost++;
				} else if (ps1 == ps2) {
					int pr1 = lowerRank[h1.index()];
					int pr2 = lowerRank[h2.index()];
					if (pr1 != 0 && pr2 != 0 && pr1 > pr2) {
						cost++;
					}
				}
			}
			// Equal slots are not counted here, so edges sharing a target cost nothing without
			// port data.
			if (p1 <= p2) {
				cost += e2;
				h1 = h1.nextOutEdge();
				continue;
			}
			e2++;
			h2 = h2.nextOutEdge();
		}
		// Edges of the first node left after the second list ends cross all of the second node's
		// edges.
		while (h1 != null) {
			cost += e2;
			h1 = h1.nextOutEdge();
		}
		return cost;
	}

	/**
	 * Same merge count over in-edges, by source slot, using the upper port arrays.
	 */
	private int countOutgoingCrossings(Node2 n1, Edge h1, Node2 n2, Edge h2) {
		int e2 = 0;
		int cost = 0;
		while (h1 != null && h2 != null) {
			int p1 = positions[h1.source().index()];
			int p2 = positions[h2.source().index()];
			// Ties on a shared source are broken by the source-side port and rank.
			if (upperPortSide != null && p1 == p2) {
				int ps1 = upperPortSide[h1.index()];
				int ps2 = upperPortSide[h2.index()];
				if (ps1 > ps2) {
					cost++;
				} else if (ps1 == ps2) {
					int pr1 = upperRank[h1.index()];
					int pr2 = upperRank[h2.index()];
					if (pr1 != 0 && pr2 != 0 && pr1 > pr2) {
						cost++;
					}
				}
			}
			if (p1 <= p2) {
				cost += e2;
				h1 = h1.nextInEdge();
				continue;
			}
			e2++;
			h2 = h2.nextInEdge();
		}
		while (h1 != null) {
			cost += e2;
			h1 = h1.nextInEdge();
		}
		return cost;
	}

	public boolean getHasGroups() {
		return this.hasGroups;
	}

	public void setHasGroups(boolean hasGroups) {
		this.hasGroups = hasGroups;
	}

	public long getTimeBudget() {
		return timeBudget;
	}

	public int getMaxIterations() {
		return maxIterations;
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	/**
	 * Compares edges by a port point relative to the node: the source end when fromTop is set,
	 * otherwise the target end, and x when useSecondary is set, otherwise y. The arguments are
	 * compared in swapped order.
	 */
	class LayerComparator implements Comparator {
		boolean fromTop;
		boolean useSecondary;

		LayerComparator(boolean fromTop, boolean useSecondary) {
			this.fromTop = fromTop;
			this.useSecondary = useSecondary;
		}

		/**
		 * The swap of e1 and e2 reverses whatever order Sorter.compareDoubles gives.
		 */
		public int compare(Object e1, Object e2) {
			Edge h1 = (Edge) e2, h2 = (Edge) e1;
			if (fromTop) {
				if (useSecondary) {
					return Sorter.compareDoubles(graph.getSourcePointRel(h1).x, graph.getSourcePointRel(h2).x);
				}
				return Sorter.compareDoubles(graph.getSourcePointRel(h1).y, graph.getSourcePointRel(h2).y);
			}
			if (useSecondary) {
				return Sorter.compareDoubles(graph.getTargetPointRel(h1).x, graph.getTargetPointRel(h2).x);
			}
			return Sorter.compareDoubles(graph.getTargetPointRel(h1).y, graph.getTargetPointRel(h2).y);
		}
	}

	/**
	 * Orders edges for countCrossingsAlt by target-end side, then ranked edges before unranked,
	 * then rank, then source slot, then the source-end side and rank. It reads all four port
	 * arrays.
	 */
	class PriorityComparator implements Comparator {
		public int compare(Object a1, Object a2) {
			Edge e1 = (Edge) a1;
			Edge e2 = (Edge) a2;
			int i = Sorter.compareInts(lowerPortSide[e1.index()], lowerPortSide[e2.index()]);
			if (i != 0)
				return i;
			int rank1 = lowerRank[e1.index()];
			int rank2 = lowerRank[e2.index()];
			// A ranked edge sorts before an unranked one: ranks 2 and 0 return -1.
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			int p1 = positions[e1.source().index()];
			int p2 = positions[e2.source().index()];
			i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(upperPortSide[e1.index()], upperPortSide[e2.index()]);
			if (i != 0)
				return i;
			rank1 = upperRank[e1.index()];
			rank2 = upperRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Same keys as PriorityComparator with the two ends swapped: source-end side and rank first,
	 * then target slot, then target-end side and rank.
	 */
	class ReversePriorityComparator implements Comparator {
		public int compare(Object a1, Object a2) {
			Edge e1 = (Edge) a1;
			Edge e2 = (Edge) a2;
			int i = Sorter.compareInts(upperPortSide[e1.index()], upperPortSide[e2.index()]);
			if (i != 0)
				return i;
			int rank1 = upperRank[e1.index()];
			int rank2 = upperRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			int p1 = positions[e1.target().index()];
			int p2 = positions[e2.target().index()];
			i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(lowerPortSide[e1.index()], lowerPortSide[e2.index()]);
			if (i != 0)
				return i;
			rank1 = lowerRank[e1.index()];
			rank2 = lowerRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * lowerComparator when target ranks exist: target slot first, then target-end side and rank,
	 * then source slot and source-end side and rank as tie-breakers.
	 */
	class TargetFirstComparator implements Comparator {
		public int compare(Object a1, Object a2) {
			Edge e1 = (Edge) a1;
			Edge e2 = (Edge) a2;
			int p1 = positions[e1.target().index()];
			int p2 = positions[e2.target().index()];
			int i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(lowerPortSide[e1.index()], lowerPortSide[e2.index()]);
			if (i != 0)
				return i;
			int rank1 = lowerRank[e1.index()];
			int rank2 = lowerRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			p1 = positions[e1.source().index()];
			p2 = positions[e2.source().index()];
			i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(upperPortSide[e1.index()], upperPortSide[e2.index()]);
			if (i != 0)
				return i;
			rank1 = upperRank[e1.index()];
			rank2 = upperRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * upperComparator when source ranks exist: source slot first, then source-end side and rank,
	 * then target slot and target-end side and rank.
	 */
	class SourceFirstComparator implements Comparator {
		public int compare(Object a1, Object a2) {
			Edge e1 = (Edge) a1;
			Edge e2 = (Edge) a2;
			int p1 = positions[e1.source().index()];
			int p2 = positions[e2.source().index()];
			int i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(upperPortSide[e1.index()], upperPortSide[e2.index()]);
			if (i != 0)
				return i;
			int rank1 = upperRank[e1.index()];
			int rank2 = upperRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			p1 = positions[e1.target().index()];
			p2 = positions[e2.target().index()];
			i = Sorter.compareInts(p1, p2);
			if (i != 0)
				return i;
			i = Sorter.compareInts(lowerPortSide[e1.index()], lowerPortSide[e2.index()]);
			if (i != 0)
				return i;
			rank1 = lowerRank[e1.index()];
			rank2 = lowerRank[e2.index()];
			if (rank1 > 0) {
				if (rank2 > 0) {
					return Sorter.compareInts(rank1, rank2);
				}
				return -1;
			}
			if (rank2 > 0) {
				return 1;
			}
			return 0;
		}
	}

}
