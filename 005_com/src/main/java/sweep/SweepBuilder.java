/*
 * Sweeps a line over a collection of segments in the geometry's point order to find where they
 * meet. collectEdges files each segment, oriented by that order, under start and end Vertex events
 * in a TreeMap and adds two sentinel segments outside all coordinates. sweepEdges pops events and
 * uses EdgeTree to find, retire, reorder and insert the segments at each point. It then queues
 * crossings of the new neighbors as further events. In MODE_NONE each event becomes a graph node
 * joined to the previous node of every segment through it. In MODE_FULL the segments that meet are
 * handed pairwise to a PairHandler.
 */
package sweep;

import app.geometry.kernel.Geometry;
import app.geometry.kernel.Point;
import app.geometry.kernel.Segment;
import app.graph.Cell;
import app.graph.Chain;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMarks;
import app.graph.GraphObject;
import app.graph.Node2;
import app.graph.NodeMarks;
import app.layout.model.GraphContainer;
import app.util.ListSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class SweepBuilder {
	/**
	 * MODE_NONE makes sweepEdges build nodes and edges into structure; MODE_FULL skips that and
	 * feeds segment pairs to pairHandler instead.
	 */
	protected static final int	MODE_NONE	= 0;
	
	protected static final int	MODE_FULL	= 1;

	protected int				mode;

	private Geometry				geometry;

	private VertexListener		listener;

	/**
	 * Receives one node per event and one edge per segment piece in MODE_NONE; null in MODE_FULL.
	 */
	private GraphObject					structure;

	/**
	 * Maps each created graph edge to its Segment2 during the sweep; the sweepFrom methods
	 * afterwards remap it to the input Segment.
	 */
	private EdgeMarks				segmentMap;

	/**
	 * Receives the event point of each created node.
	 */
	private NodeMarks 				nodeSink;

	private PairHandler			pairHandler;

	/**
	 * Each method copies this into a local eventCount, and every early break or return guarded by
	 * eventCount != 0 is skipped while it is zero; being static, a change made at the end of
	 * sweepEdges reaches all instances.
	 */
	public static int	stepCount	= 0;
	
	/**
	 * In MODE_FULL, receives every ordered pair drawn from the segments passing through or
	 * starting at an event point, each segment also paired with itself, as Segment2 objects.
	 */
	public static interface PairHandler {

		void accept(Object start_front, Object stop_front);

	}

	/**
	 * Notified of each event Vertex as it leaves the queue, before the sweep changes anything at
	 * that point.
	 */
	public static interface VertexListener {
		public void onVertex(Vertex v);
	}

	public void setListener(VertexListener listener) {
		this.listener = listener;
	}

	/**
	 * Only sets up MODE_FULL with the handler and clears the graph targets; the sweep itself runs
	 * when sweepEdges is called afterwards.
	 */
	public void initFromPairs(Geometry geometry, Collection edges, PairHandler handler) {
		this.pairHandler = handler;
		this.structure = null;
		this.segmentMap = null;
		this.nodeSink = null;
		mode = MODE_FULL;
	}

	/**
	 * Sweeps in MODE_NONE into the container's graph, then gives each resulting edge a parallel
	 * twin, links the two, marks one by direction and maps both to the input segment.
	 */
	public void sweepFromTree(Geometry geometry, Collection edges, GraphContainer struct, NodeMarks nodeSink, EdgeMarks map) {
		int eventCount = stepCount;
		
		this.structure = struct.graph();
		structure.clear();
		this.nodeSink = nodeSink;
		this.segmentMap = map;

		mode = MODE_NONE;

		sweepEdges(geometry, edges);

		// The edges are copied to a list first, so the loop below does not visit the twins it adds
		// to the graph.
		List<Edge> split = new ArrayList(structure.edgeCount());
		sortEdges: {
			for (EdgeCursor ec = structure.edges(); ec.ok(); ec.next()) {

				split.add(ec.edge());
				if (eventCount != 0) {
					break sortEdges;
				}

			}

			// EventComparator orders edges by their Segment2 under the reversed segment
			// comparator, falling back to the Segment2 index with the operands swapped.
			ListSorter.sort(split, new EventComparator(map));
		}

		for (int i = 0; i < split.size(); i++) {
			Edge e = split.get(i);
			Edge f = structure.createEdge(e.source(), e.source().firstOutEdge(), e.target(), null,1, 1);
			struct.linkEdges(e, f);
			Segment2 seg = (Segment2) map.get(e);
			// sharesStart holds when the input segment already ran in sweep order; then the
			// sweep-built edge e is marked, otherwise its twin f.
			if (seg.sharesStart()) {
				struct.markEdge(e);
				if (eventCount != 0) {
					struct.markEdge(f);
				}
			} else {
				struct.markEdge(f);
			}
			// Until here the map held Segment2 pieces; both edges now point to the input Segment
			// the piece came from.
			map.set(e, seg.sourceEdge);
			map.set(f, seg.sourceEdge);
			if (eventCount != 0) {
				break;
			}
		}

	}

	/**
	 * Like sweepFromTree without the twin edges: sweeps into the given graph, then replaces each
	 * edge's Segment2 mapping with its input Segment.
	 */
	public void sweepFromStructure(Geometry geometry, Collection edges, GraphObject struct, NodeMarks nodeSink, EdgeMarks map) {
		
		int eventCount = stepCount;
		this.structure = struct;
		struct.clear();
		this.nodeSink = nodeSink;
		this.segmentMap = map;

		mode = MODE_NONE;
		sweepEdges(geometry, edges);
		for (EdgeCursor ec = struct.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Segment2 seg = (Segment2) map.get(e);
			map.set(e, seg.sourceEdge);

			if (eventCount != 0) {
				break;
			}
		}

	}

	public void sweepEdges(Geometry geometry, Collection edges) {
		
		int eventCount = stepCount;
		this.geometry = geometry;
		// Keyed by point under the geometry's comparator, so firstKey is always the next event and
		// equal points share one Vertex.
		final TreeMap sweepEvents = new TreeMap(geometry.pointComparator());
		EdgeTree edgeTree = new EdgeTree();
		collectEdges(edges, sweepEvents, edgeTree);
		// Filled by collectAtPoint with the segments in the cells just before and just after those
		// through the event point.
		Segment2[] sweepLine = new Segment2[2];
		ArrayList coincidentEdges = new ArrayList();
		boolean hasEvents = !sweepEvents.isEmpty();
		events:
		while (hasEvents) {
			Object p = sweepEvents.firstKey();
			Vertex vertex = (Vertex) sweepEvents.get(p);
			Point sweepPoint = vertex.point;
			sweepEvents.remove(p);
			if (listener != null) {
				listener.onVertex(vertex);
			}

			// Collects every tree group for which geometry.side is zero at the point, including
			// segments ending here; starting segments are not in the tree yet.
			edgeTree.collectAtPoint(sweepPoint, coincidentEdges, sweepLine);

			Node2 node = null;
			int i;
			buildNode: {
				if (mode == MODE_NONE) {
					// Each segment through the point yields an edge from this new node back to the
					// node where that segment last stopped, and the segment then continues from
					// this node.
					node = structure.createNode();
					nodeSink.set(node, sweepPoint);
					i = 0;
					while (i < coincidentEdges.size()) {
						Segment2 sweepName = (Segment2) coincidentEdges.get(i);
						Edge e = structure.createEdge(node, node.firstOutEdge(), sweepName.node, null,1, 1);

						segmentMap.set(e, sweepName);

						sweepName.node = node;
						i++;
						if (eventCount != 0) {
							break buildNode;
						}
					}
				}
				i = 0;
			}

			boolean removeAtPoint = true;
			for (; i < vertex.endEdges.size(); ++i) {
				Segment2 last = (Segment2) vertex.endEdges.get(i);
				edgeTree.removeSegment(last);
				if (eventCount != 0) {
					removeAtPoint = false;
					break;
				}
			}

			// Order matters: ending segments leave first, the rest through the point are reversed,
			// and starting segments are added only afterwards, so neither ending nor starting ones
			// take part in the reversal.
			if (removeAtPoint) {
				edgeTree.removeSegmentsAt(sweepPoint);
			}

			for (i = 0; i < vertex.startEdges.size(); ++i) {
				Segment2 sweepName = (Segment2) vertex.startEdges.get(i);

				// The next graph edge of a starting segment will run back to this node; in
				// MODE_FULL node stays null.
				sweepName.node = node;

				edgeTree.insertSegment(sweepPoint, sweepName);
				if (eventCount != 0) {
					break;
				}
			}
			// Pairs passing and starting segments all against all, so 2 passing and 1 starting
			// segment give 3 * 3 = 9 handler calls.
			if (mode == MODE_FULL) {
				coincidentEdges.addAll(vertex.startEdges);
				i = 0;
				while (i < coincidentEdges.size()) {
					Object n1 = coincidentEdges.get(i);
					if (eventCount != 0) {
						continue events;
					}
					for (int j = 0; j < coincidentEdges.size(); ++j) {
						Object n2 = coincidentEdges.get(j);
						pairHandler.accept(n1, n2);
						if (eventCount != 0) {
							break;
						}
					}
					++i;
					if (eventCount != 0) {
						break;
					}
				}
			}
			// sweepLine[0] and sweepLine[1] do not pass through the point, so they are still in
			// the tree; each is tested against the segment now adjacent to it on the point's side,
			// whether newly inserted or brought next to it by removals.
			Segment2 left = edgeTree.previous(sweepLine[0]);
			addIntersections(sweepPoint, sweepEvents, sweepLine[0], left);

			Segment2 right = edgeTree.next(sweepLine[1]);
			addIntersections(sweepPoint, sweepEvents, right, sweepLine[1]);
			
			if (eventCount != 0) {
				break;
			}
			hasEvents = !sweepEvents.isEmpty();
		}
		// When GraphObject.counter is nonzero, stepCount ends one above its value at entry, which
		// makes later calls take the guarded early exits.
		if (GraphObject.counter != 0) {
			stepCount = eventCount + 1;
		}

	}

	/**
	 * Every endpoint becomes a Vertex, even for a zero-length segment, which gets a Vertex but no
	 * Segment2.
	 */
	private void collectEdges(Collection edges, TreeMap sweepEvents, EdgeTree edgeTree) {
		
		int eventCount = stepCount;
		
		int idx = 0;
		// radius carries over between segments, so it ends as the smallest power of two, at least
		// 1, above every absolute coordinate; coordinates 3 and -5 take it from 1 through 2 and 4
		// to 8.
		double radius = 1.0D;

		Comparator pointComp = geometry.pointComparator();
		Point llc;
		scan: {
			for (Iterator cursor = edges.iterator(); cursor.hasNext();) {
				Segment edge = (Segment) cursor.next();
				Point out0 = edge.start();
				Point sweepPoint = edge.end();
				if (eventCount != 0) {
					llc = sweepPoint;
					break scan;
				}

				Point pointA, pointB;
				// pointA becomes the end that comes first in the point order, so every Segment2
				// runs forward along the sweep.
				if (pointComp.compare(out0, sweepPoint) > 0) {
					pointA = sweepPoint;
					pointB = out0;
				} else {
					pointA = out0;
					pointB = sweepPoint;
				}
				double u = geometry.x(pointA);
				double v = geometry.y(pointA);
				double s = geometry.x(pointB);
				double t = geometry.y(pointB);
				if (u < 0.0D) {
					u = -u;
				}
				if (v < 0.0D) {
					v = -v;
				}
				if (s < 0.0D) {
					s = -s;
				}
				if (t < 0.0D) {
					t = -t;
				}
				// grow the bounding square until both end points lie inside it
				do {
					if (!(u >= radius) && !(v >= radius) && !(s >= radius) && !(t >= radius)) {
						break;
					} else {
						radius *= 2.0D;
					}
				} while (eventCount == 0);
				Vertex nice = (Vertex) sweepEvents.get(pointA);
				if (nice == null) {
					nice = new Vertex(pointA);
					sweepEvents.put(pointA, nice);
				}
				Vertex odd = (Vertex) sweepEvents.get(pointB);
				if (odd == null) {
					odd = new Vertex(pointB);
					sweepEvents.put(pointB, odd);
				}
				// Checked after the Vertex lookups so that a zero-length segment still produces an
				// event and, in MODE_NONE, a graph node.
				if (pointA.equals(pointB)) {
					continue;
				}
				// idx numbers segments in input order; insertSegment keeps coincident groups
				// ascending by it.
				Segment2 sweepName = new Segment2(pointA, pointB, edge, idx++);
				nice.startEdges.add(sweepName);
				odd.endEdges.add(sweepName);
			}
			llc = geometry.createPoint(-radius, radius);
		}
		Point lrc = geometry.createPoint(radius, radius);
		Point ulc = geometry.createPoint(-radius, -radius);
		Point urc = geometry.createPoint(radius, -radius);
		// The sentinels lie at y = radius and y = -radius, beyond every absolute coordinate, so no
		// input point or crossing of input segments can lie on them.
		Segment llrr = geometry.createSegment(llc, lrc);
		Segment ullr = geometry.createSegment(ulc, urc);

		// two sentinel segments enclosing all input points
		Segment2 left = new Segment2(llc, lrc, llrr, idx++);
		Segment2 right = new Segment2(ulc, urc, ullr, idx++);

		edgeTree.insertSegment(llc, left);
		edgeTree.insertSegment(ulc, right);

	}

	/**
	 * Queues a crossing of segmentA and segmentB only if it comes strictly after root and strictly
	 * before the end of some member of each one's coincident group; an event already at that point
	 * is kept, and a new Vertex has empty start and end lists.
	 */
	protected void addIntersections(Object root, TreeMap sweepEvents, Segment2 segmentA, Segment2 segmentB) {
		
		int eventCount = stepCount;
		
		Point sweepPoint = segmentA.segment.intersection(segmentB.segment);

		if (sweepPoint == null) {
			return;
		}
		Object pastPoint = root;

		if (geometry.pointComparator().compare(pastPoint, sweepPoint) < 0) {
			boolean boundaryA = false, boundaryB = false;
			while (true) {
				boolean allDone = true;
				// Walks segmentA's group until a member ends beyond the crossing; if the group
				// runs out, boundaryA stays false and nothing is queued.
				if (geometry.pointComparator().compare(sweepPoint, segmentA.end) < 0) {
					boundaryA = true;
				} else {
					segmentA = segmentA.next;
					allDone = false;
				}
				if (allDone || segmentA == null || boundaryB) {
					break;
				}
			}

			while (eventCount != 0) {
				segmentA = segmentA.next;
			}
			
			while (true) {
				boolean allDone = true;
				if (geometry.pointComparator().compare(sweepPoint, segmentB.end) < 0) {
					boundaryB = true;
				} else {
					allDone = false;
					segmentB = segmentB.next;
				}
				if (allDone || segmentB == null) {
					break;
				}
			}
			// A crossing found again from a later event is not queued twice.
			if (boundaryA && boundaryB && !sweepEvents.containsKey(sweepPoint)) {
				Vertex v = new Vertex(sweepPoint);
				sweepEvents.put(sweepPoint, v);
			}
		}

	}

	/**
	 * Places a segment being inserted against a tree segment by the side of the tree segment's
	 * line on which sweepPoint lies; o1 affects the result only through the reversed-segment
	 * tie-break when sweepPoint is on that line.
	 */
	class SweepComparator implements ListSorter.ChangeListener2, Comparator {
		Point sweepPoint;

		Comparator tieBreak;

		SweepComparator() {
			tieBreak = new ReverseEdgeComparator();
		}

		/**
		 * insertSegment sets this to the inserted segment's start before comparing, so sweepPoint
		 * is a point of o1.
		 */
		void setSweepPoint(Point p) {
			this.sweepPoint = p;
		}

		@Override
		public int compare(Object o1, Object o2) {
			Segment2 ua = (Segment2) o1;
			Segment2 ub = (Segment2) o2;
			int comparison = geometry.orientation(ub.start, ub.end, sweepPoint);
			if (comparison != 0) {
				return -comparison;
			}
			return tieBreak.compare(ua, ub);
		}
	}

	/**
	 * Holds the active segments as an ordered Chain; each cell's info heads a next-linked group of
	 * coincident segments, and each member's treeNode points back to that cell.
	 */
	private class EdgeTree {
		private Chain			tree;

		private SweepComparator	comp;

		private EdgeTree() {
			tree = new Chain();
			comp = new SweepComparator();
		}

		/**
		 * Expects cells with positive side first, then those through the point, then negative
		 * ones, and throws if a through cell follows a negative one; sweep[0] becomes the last
		 * positive cell and sweep[1] the first negative.
		 */
		void collectAtPoint(Point sweepPoint, ArrayList out, Segment2[] sweep) {
			
			int eventCount = stepCount;
			
			out.clear();
			Cell node = tree.firstCell();
			Cell sweepLow = null, sweepHigh = null;
			boolean found = false;
			while (node != null) {
				Segment2 name = (Segment2) tree.getInfo(node);
				int comparison = geometry.side(name.segment, sweepPoint);

				if (eventCount != 0) {
					return;
				}
				if (comparison > 0) {
					sweepLow = node;
				}
				if (comparison == 0) {
					if (found) {
						throw new RuntimeException("YStruct not correct on get !");
					}
					do {
						out.add(name);
						name = name.next;
					} while (name != null);
				}
				if (comparison < 0) {
					if (!found) {
						sweepHigh = node;
					}
					found = true;
				}
				node = tree.nextCell(node);
			}
			sweep[0] = (Segment2) tree.getInfo(sweepLow);
			sweep[1] = (Segment2) tree.getInfo(sweepHigh);

		}

		/**
		 * Walks cells while the comparison is negative: a positive result opens a new cell before
		 * the current one, zero joins that cell's group, and running off the end appends a new
		 * cell.
		 */
		void insertSegment(Point sweepPoint, Segment2 name) {
			
			int eventCount = stepCount;
			Cell node = tree.firstCell();
			comp.setSweepPoint(sweepPoint);
			int comparison = -1;
			while (node != null && comparison < 0) {
				Segment2 treeName = (Segment2) tree.getInfo(node);
				comparison = comp.compare(name, treeName);
				if (comparison == 0) {
					Segment2 last = null;
					// Keeps the group ascending by index: with indices 2 and 7 in a cell, index 5
					// goes between them, while index 1 becomes the new head stored in the cell.
					while (treeName.getIndex() < name.getIndex()) {
						last = treeName;
						treeName = treeName.next;
						if (treeName == null) {
							break;
						}
					}
					linked: {
						if (last != null) {
							name.setNext(last.next);
							last.setNext(name);
							if (eventCount == 0) {
								break linked;
							}
						}
						name.setNext((Segment2) tree.getInfo(node));
						tree.setInfo(node, name);
					}
					name.setNode(node);

					return;
				} else if (comparison > 0) {
					name.setNode(tree.insertBefore(name, node));

					return;
				}

				node = tree.nextCell(node);
				if (eventCount != 0) {
					break;
				}
			}

			name.setNode(tree.insertAfter(name, null));

		}

		/**
		 * Unlinks a segment from its cell's group via treeNode; the cell is removed only when the
		 * segment was its sole member, otherwise the next member becomes head.
		 */
		void removeSegment(Segment2 name) {
			
			int eventCount = stepCount;
			
			Segment2 tree_name = (Segment2) tree.getInfo(name.treeNode);
			if (tree_name == name) {
				if (name.next == null) {
					tree.removeCell(tree_name.treeNode);
					if (eventCount == 0) {
						return;
					}
				}
				tree.setInfo(name.treeNode, name.next);
				return;
			} else {
				while (tree_name.next != name) {
					tree_name = tree_name.next;
					
					if (eventCount != 0) {
						return;
					}
				}
			}
			tree_name.next = name.next;
		}

		/**
		 * Gathers the consecutive heads whose segments contain the point and reverses them in
		 * place, since segments crossing at a point lie in the opposite order just past it.
		 */
		void removeSegmentsAt(Point sweepPoint) {
			
			int eventCount = stepCount;
			
			ArrayList subtree = new ArrayList();
			Cell node = tree.firstCell();
			Cell subtreeStart = null;
			boolean subtreeEnd = false;

			while (node != null) {
				Segment2 name = (Segment2) tree.getInfo(node);
				if (eventCount != 0) {
					return;
				}
				if (name.segment.contains(sweepPoint)) {
					if (subtreeEnd) {
						throw new RuntimeException("YStruct not correct on swap !");
					}
					subtreeStart = node;
					subtree.add(name);
				} else if (subtreeStart != null) {
					subtreeEnd = true;
				}
				node = tree.nextCell(node);
			}
			swapSegments(subtree);
		}

		/**
		 * Finds the cell of the first collected head, checks that the following cells still hold
		 * the list in order, and writes it back reversed, so cells A, B, C become C, B, A; each
		 * group member's treeNode moves to the new cell.
		 */
		void swapSegments(ArrayList segments) {
			
			int eventCount = stepCount;
			
			if (segments.size() == 0 ) {
				return;
			}
			Cell node = tree.firstCell();
			Object key = segments.get(0);
			while (tree.getInfo(node) != key) {
				node = tree.nextCell(node);
				if (eventCount != 0) {
					break;
				}
			}
			for (int index = segments.size() - 1; index >= 0;) {
				if (!tree.getInfo(node).equals(segments.get(segments.size() - 1 - index))) {
					throw new RuntimeException("Cannot swap segments");
				}
				Segment2 name = (Segment2) segments.get(index);
				tree.setInfo(node, name);
				do {
					name.setNode(node);
					name = name.next;
				} while (name != null);
				do {
					node = tree.nextCell(node);
					--index;
				} while (eventCount != 0);
			}
		}

		/**
		 * Returns the segment in the cell after the one holding s, or null at the end of the
		 * Chain.
		 */
		Segment2 previous(Segment2 s) {
			Cell node = tree.nextCell(s.treeNode);
			if (node == null) {
				return null;
			}
			return (Segment2) tree.getInfo(node);
		}

		/**
		 * Returns the segment in the cell before the one holding s, or null at the start of the
		 * Chain.
		 */
		Segment2 next(Segment2 s) {
			Cell node = tree.prevCell(s.treeNode);
			if (node == null ) {
				return null;
				
			}
			return (Segment2) tree.getInfo(node);
		}

	}

	/**
	 * Compares graph edges through their Segment2 in segments, so two edges mapped to the same
	 * Segment2 compare equal.
	 */
	class EventComparator implements ListSorter.ChangeListener2, Comparator {

		private ReverseEdgeComparator	ordering;

		private EdgeMarks			segments;

		public EventComparator(EdgeMarks segments) {
			this.segments = segments;
			ordering = new ReverseEdgeComparator();
		}

		public int compare(Object ua, Object ub) {
			if (ua == ub) {
				return 0;
			}
			int comparison = ordering.compare(segments.get(ua), segments.get(ub));
			if (comparison != 0) {
				return comparison;
			}
			Segment2 sa = (Segment2) segments.get(ua);
			Segment2 sb = (Segment2) segments.get(ub);
			return ListSorter.compare(sb.getIndex(), sa.getIndex());
		}

	}

	/**
	 * Orders Segment2 objects by their geometry segments under the geometry's segment comparator.
	 */
	class EdgeComparator implements ListSorter.ChangeListener2, Comparator {
		Comparator comparator;

		EdgeComparator() {
			comparator = geometry.segmentComparator();
		}

		public int compare(Object ua, Object ub) {
			if (ua == ub) {
				return 0;
			}
			Segment2 sa = (Segment2) ua;
			Segment2 sb = (Segment2) ub;
			return comparator.compare(sa.segment, sb.segment);
		}
	}

	/**
	 * Same comparison as EdgeComparator with the operands swapped, giving the reverse order;
	 * identical objects return 0 without calling the geometry comparator.
	 */
	class ReverseEdgeComparator implements ListSorter.ChangeListener2, Comparator {
		Comparator comparator;

		ReverseEdgeComparator() {
			comparator = geometry.segmentComparator();
		}

		public int compare(Object ua, Object ub) {
			if (ua == ub)
				return 0;

			Segment2 sa = (Segment2) ua;
			Segment2 sb = (Segment2) ub;

			return comparator.compare(sb.segment, sa.segment);
		}
	}

	/**
	 * One event point; the lists hold the Segment2 pieces that begin or end there and stay empty
	 * for crossing events added by addIntersections.
	 */
	public static class Vertex {

		public ArrayList startEdges;

		public ArrayList endEdges;

		Point	point;

		public Vertex(Point point) {
			this.point = point;
			startEdges = new ArrayList();
			endEdges = new ArrayList();
		}

		public Object getPoint() {
			return point;
		}

		public String toString() {
			return point.toString();
		}

	}

	/**
	 * A sweep-ordered copy of an input segment whose start precedes end in the point order.
	 */
	public class Segment2 {
		Point start;

		Point end;

		/**
		 * Input order number, with the sentinels numbered last; orders coincident groups and
		 * breaks ties in EventComparator.
		 */
		int	index;

		Segment		sourceEdge;

		Segment	segment;

		/**
		 * Next member of the coincident group in the same cell, with a higher index.
		 */
		Segment2	next;

		/**
		 * Graph node where this segment last stopped: set at its start event and at every event it
		 * passes, then used as the far end of its next edge.
		 */
		Node2 	node;

		/**
		 * Chain cell holding this segment's group, kept current by insertSegment and swapSegments.
		 */
		Cell	treeNode;

		public Segment2(Point start, Point end, Segment sourceEdge, int index) {
			this.start = start;
			this.end = end;
			this.index = index;
			this.sourceEdge = sourceEdge;
			this.segment = geometry.createSegment(this.start, this.end);
			this.next = null;
		}

		void setNext(Segment2 segment) {
			this.next = segment;
		}

		public Segment2 getNext() {
			return next;
		}

		public Object getStart() {
			return start;
		}

		public Object getEnd() {
			return end;
		}

		public boolean hasNext() {
			return next != null;
		}

		void setNode(Cell n) {
			this.treeNode = n;
		}

		public String toString() {
			return new StringBuffer().append(start).append(" ").append(end).toString();
		}

		/**
		 * True when collectEdges did not swap the input segment's ends.
		 */
		public boolean sharesStart() {
			return start.equals(sourceEdge.start());
		}

		int getIndex() {
			return index;
		}
	}

}
