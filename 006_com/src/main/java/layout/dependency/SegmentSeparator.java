/*
 * Builds a dependency graph between the horizontal and vertical segments of two path matrices,
 * then tries to order each pair. Construction links every segment to the segments of the other
 * matrix that hold its first and last node. compute gives each segment a node in a fresh graph and
 * computes all-pairs reachability in both matrices. It then adds an edge for each
 * horizontal–vertical pair that meets among the source nodes of a group's edges but not at a
 * shared node. Pairs already ordered are dropped, and pairs with a single possible ordering are
 * separated.
 */
package layout.dependency;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import app.layout.orthogonal.model.LayoutContext;
import app.layout.orthogonal.model.PortFlag;
import graph.transform.Console2;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import app.layout.hierarchic.Feature;
import app.layout.hierarchic.Group;

public class SegmentSeparator {
	protected PathMatrix horizontal;
	protected PathMatrix vertical;

	protected LayoutContext graph;
	protected Graph dependencyGraph;
	protected TypedStore nodeMap;

	public SegmentSeparator(PathMatrix horizontal, PathMatrix vertical) {
		this.horizontal = horizontal;
		this.vertical = vertical;
		// Runs here, so both matrices must already hold their segments, each with at least one
		// node.
		linkRanks();
	}

	public void setGraph(LayoutContext gw) {
		graph = gw;
	}

	/** exports the dependencies.
	 for each edge in the dependency graph an
	 array of its two segments is returned.
	 */
	public ChainList getDependencies() {
		ChainList l = new ChainList();
		for (EdgeCursor ec = dependencyGraph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// Edges run from a horizontal segment's node to a vertical one's, so each array holds
			// the horizontal segment first.
			l.add(new Segment[]{nodeFor(e.source()), nodeFor(e.target())});
		}
		return l;
	}

	/** builds the dependency graph between horizontal and vertical segments */
	public void compute() {
		dependencyGraph = new Graph();
		nodeMap = dependencyGraph.createNodeMap();

		// Ids must exist before buildDependencies reads each segment's node, and the all-pairs
		// results must exist before any reachable query.
		assignIds(horizontal);
		assignIds(vertical);

		Console2.log(this, 3, "-->> All Pair longest path");
		horizontal.computeAllPairs();
		vertical.computeAllPairs();

		Console2.log(this, 3, "-->> Init Dependency Graph");
		buildDependencies();

		Console2.log(this, 5, describeDependencies());
	}

	protected Segment nodeFor(Node3 n) {
		return (Segment) nodeMap.getObject(n);
	}

	protected boolean areConnected(Segment a, Segment b) {
		// Each test asks whether one segment already precedes an end segment of the other in one
		// matrix. Any hit means the pair is already ordered.
		if (horizontal.reachable(a, b.left())
				|| // b is right from  a
						horizontal.reachable(b.right(), a) || // b is left from a
						vertical.reachable(b, a.left()) || // b is above a
						vertical.reachable(a.right(), b)) { // b is below a
			return true;
		}
		return false;
	}

	public List getSeparations(Segment a, Segment b) {
		List list = new ArrayList(4);

		// Each test adds a candidate ordering only when the opposite order is not already implied,
		// so the list holds zero to four options.
		if (!horizontal.reachable(b.left(), a)) {
			// a &lt; b
			list.add(new Separation(a, b.left(), horizontal));
		}

		if (!horizontal.reachable(a, b.right())) {
			// b &lt; a
			list.add(new Separation(b.right(), a, horizontal));
		}

		if (!vertical.reachable(a.left(), b)) {
			// a below b
			list.add(new Separation(b, a.left(), vertical));
		}

		if (!vertical.reachable(b, a.right())) {
			// a above b
			list.add(new Separation(a.right(), b, vertical));
		}

		return list;
	}

	protected boolean separate(Segment a, Segment b) {
		List list = getSeparations(a, b);
		// A pair is separated only when exactly one option exists. With none an error is printed,
		// and with several the pair is left unchanged.
		switch (list.size()) {
		case 0: {
			System.err.println("ERROR: No Possibilities to separate Segments: " + a
					+ " " + b);
			return false; // can't separate
		}
		case 1: {
			for (Iterator iter = list.iterator(); iter.hasNext();) {
				((Separation) list.get(0)).apply();
				break;
			}
			return true;
		}
		default:
			return false; // can't separate
		}
	}

	private void buildDependencies() {
		int vcount = horizontal.size();
		int hcount = vertical.size();

		// Rows are indexed by horizontal segments and columns by vertical ones. The tag arrays
		// match these sizes, so each segment is collected once per group.
		DependencyMatrix dependencies = new DependencyMatrix(vcount, hcount);

		Console2.log(this, 3, "Init Dependency Matrix");

		ChainList candidatesH = new ChainList();
		ChainList candidatesV = new ChainList();

		boolean[] tagV = new boolean[hcount];
		boolean[] tagH = new boolean[vcount];


		for (Feature oc = graph.groups(); oc.ok(); oc.next()) {
			Group info = oc.group();

			candidatesH.clear();
			candidatesV.clear();

			// Tags are reset for each group, so deduplication never carries across groups.
			for (int hi = 0; hi < tagH.length; hi++) {
				tagH[hi] = false;
			}

			for (int vi = 0; vi < tagV.length; vi++) {
				tagV[vi] = false;
			}

			for (EdgeCursor ic = info.edges(); ic.ok(); ic.next()) {
				Edge e = ic.edge();
				Node3 n = e.source();

				Segment v = this.vertical.segmentFor(n);
				if (!tagV[v.index()]) {
					candidatesV.add(v);
					tagV[v.index()] = true;
				}

				Segment h = horizontal.segmentFor(n);
				if (!tagH[h.index()]) {
					candidatesH.add(h);
					tagH[h.index()] = true;
				}
			}

			// Every horizontal candidate is paired with every vertical one. For example, sources
			// in horizontal segments 0 and 1 and vertical segment 2 mark (0,2) and (1,2).
			for (Iterator iterH = candidatesH.iterator(); iterH.hasNext();) {
				Segment h = (Segment) iterH.next();
				for (Iterator iterV = candidatesV.iterator(); iterV.hasNext();) {
					Segment v = (Segment) iterV.next();
					dependencies.set(h.index(), v.index(), 1);
				}
			}
		}

		NodeCursor nc = graph.getGraph().nodes();
		while (nc.ok()) {
			Node3 n = nc.node();
			// A node's own two segments meet at that node, so their pair is cleared. Continuing
			// the example, a node in horizontal 0 and vertical 2 clears (0,2) and leaves (1,2).
			dependencies.set(horizontal.segmentFor(n).index(), vertical.segmentFor(n).index(), 0);
			nc.next();
		}

		// cleanup
		EdgeCursor cleanup = dependencyGraph.edges();
		// Clears edges left from an earlier run, walking backwards from the last edge.
		for (cleanup.toLast(); cleanup.ok(); cleanup.prev()) {
			dependencyGraph.removeEdge(cleanup.edge());
		}

		for (Iterator h = horizontal.segments(); h.hasNext();) {
			Segment horz = (Segment) h.next();
			for (Iterator v = vertical.segments(); v.hasNext();) {
				Segment vert = (Segment) v.next();
				if (dependencies.get(horz.index(), vert.index()) == 1) {
					dependencyGraph.createEdge(horz.getNode(), vert.getNode());
				}
			}
		}

		boolean connected = true;
		for (EdgeCursor ec = dependencyGraph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Segment h = nodeFor(e.source());
			Segment v = nodeFor(e.target());
			// Pairs whose order already follows from reachability are removed from the graph.
			if (areConnected(h, v)) {
				connected = true;
				dependencyGraph.removeEdge(e);
			}
		}

		Console2.log(this, 3, "Check for simple Extensions");

		boolean checking = connected;
		// Repeats full passes until a pass separates no pair; pairs that could not be separated
		// stay in the dependency graph.
		while (checking) {
			checking = false;
			for (EdgeCursor ec = dependencyGraph.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Segment h = nodeFor(e.source());
				Segment v = nodeFor(e.target());
				if (separate(h, v)) {
					checking = true;
					dependencyGraph.removeEdge(e);
				}
			}
		}
	}

	private void assignIds(PathMatrix m) {
		for (Iterator i = m.segments(); i.hasNext();) {
			Segment l = (Segment) i.next();
			// Links the segment and its new node both ways, through setNode and through the node
			// map that nodeFor reads.
			Node3 n = dependencyGraph.createNode();
			l.setNode(n);
			nodeMap.setObject(n, l);
		}
	}

	public String describeDependencies() {
		StringBuffer buf = new StringBuffer();
		buf.append("Dependencies: ");
		ChainList l = getDependencies();
		for (Cursor2 d = l.newCursor(); d.ok(); d.next()) {
			Segment[] segs = (Segment[]) d.current();
			buf.append(segs[0] + " -> " + segs[1] + "\n");
		}
		return buf.toString();
	}

	private void linkRanks() {
		linkNodes(horizontal, vertical);
		linkNodes(vertical, horizontal);
	}

	private void linkNodes(PathMatrix left, PathMatrix right) {
		for (Iterator sites = left.segments(); sites.hasNext();) {
			Segment site = (Segment) sites.next();
			// Takes the first and last node of the segment's node list; a single-node segment gets
			// the same segment at both ends.
			Cursor2 geo = site.nodes().newCursor();
			Node3 gl = (Node3) geo.current();
			geo.moveToLast();
			Node3 gr = (Node3) geo.current();
			site.setEndpoints(right.segmentFor(gl), right.segmentFor(gr));
		}
	}

	public static int computeCost(LayoutContext gw, PathMatrix horizontal, PathMatrix vertical) {
		int totalCost = 0;
		for (EdgeCursor ec = gw.getGraph().edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// An edge carrying both flags adds to the cost in both matrices. For example, source
			// layer 2 and target layer 5 add 3, while a target before its source subtracts.
			if (gw.flagsOf(e).has(PortFlag.SOURCE)) {
				// get rank differences
				Segment from = horizontal.segmentFor(e.source());
				Segment to = (Segment) horizontal.segmentFor(e.target());
				totalCost += to.layer() - from.layer();
			}
			if (gw.flagsOf(e).has(PortFlag.TARGET)) {
				// get rank differences
				Segment from = vertical.segmentFor(e.source());
				Segment to = (Segment) vertical.segmentFor(e.target());
				totalCost += to.layer() - from.layer();
			}
		}
		return totalCost;
	}
}
