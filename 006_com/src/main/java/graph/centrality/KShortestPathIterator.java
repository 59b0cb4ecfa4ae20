/*
 * Enumerates source-to-sink paths as a forward-only cursor. initialize computes the shortest-path
 * tree toward the sink and yields that tree path first. When more than one path is wanted, it also
 * prices every non-tree arc by the extra cost it adds and has the SidetrackBuilder organise these
 * sidetracks per node. Each advance takes the cheapest candidate from a binary heap, turns its
 * chain of sidetracks back into an edge list by joining tree paths, and pushes the candidates that
 * follow from it. The graph, cost provider and helper state are shared across all calls.
 */
package graph.centrality;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Graph;
import app.linked.Node3;
import app.linked.NodeCursor;
import app.linked.TypedStore;
import graph.transform.Console2;
import graph.transform.DataFactory;
import graph.transform.NodeQueue;

class KShortestPathIterator implements Cursor2 {
	Graph graph;
	DataProvider costs;
	Node3 source, sink;
	/**
	 * A maxPaths above 1 turns on sidetrack building and sizes the found-path array and the heap.
	 * pathLimit caps how many paths the cursor yields.
	 */
	int maxPaths;
	int pathLimit;
	/**
	 * Paths produced so far, counting the initial tree path.
	 */
	int count;
	/**
	 * Scratch candidate reused to build each new heap entry; its next field points at the most
	 * recently popped candidate.
	 */
	Candidate currentPath;
	BinaryHeap candidates;
	Candidate[] foundPaths;
	int foundCount;
	EdgeList nextPath;
	/**
	 * Per node, the arc one step toward the sink in the shortest-path tree; distances holds that
	 * node's distance to the sink.
	 */
	TypedStore parentArcs;
	TypedStore distances;

	private final SidetrackBuilder helper;

	KShortestPathIterator(SidetrackBuilder helper, Graph Graph, DataProvider Costs0, Node3 Source, Node3 Sink, int MaxPaths,
			int pathLimit) {
		this.helper = helper;
		count = 0;
		this.graph = Graph;
		this.costs = Costs0;
		this.source = Source;
		this.sink = Sink;
		this.maxPaths = MaxPaths;
		this.pathLimit = pathLimit;

		initialize();
	}

	/**
	 * A null nextPath marks the end, and it stays null from the start when the sink cannot be
	 * reached from the source.
	 */
	public boolean hasCurrent() {
		return (nextPath != null);
	}

	public void advance() {
		computeNext();
	}

	public Object current() {
		return (nextPath);
	}

	void initialize() {
		boolean il = GraphPartitions.debug;
		nextPath = null;
		parentArcs = DataFactory.createStore(new Edge[graph.nodeCount()]);
		distances = DataFactory.createStore(new double[graph.nodeCount()]);
		EdgeCursor disconnectCursor = graph.edges();
		// disconnect all edges
		while (disconnectCursor.hasCurrent()) {
			graph.detachEdge(disconnectCursor.current());
			disconnectCursor.advance();
			if (il) {
				break;
			}
		}
		// find the shortest path from every vertex to the sink
		ShortestPaths.hasShortestPathsWithCost(graph, sink, true, costs, distances, parentArcs);
		EdgeCursor reconnectCursor = graph.edges();
		while (reconnectCursor.hasCurrent()) {
			graph.detachEdge(reconnectCursor.current());
			reconnectCursor.advance();
			if (il) {
				break;
			}
		}
		{
			ChainList tempPath = new ChainList();
			EdgeList shortPath = new EdgeList();

			// store shortest path
			if ((parentArcs.getObject(source) == null) && source != sink) {
				return;
			}
			helper.collectEdges(source, sink, parentArcs, shortPath);
			nextPath = shortPath;
			// create side tracks
			if (maxPaths > 1) {
				helper.setEdges(graph.edgeArray());
				helper.setNodes(new SidetrackNode[graph.nodeCount()]);
				helper.setFirstSet(DataFactory.createMap(new double[graph.edgeCount()]));
				helper.setSecondSet(DataFactory.createMap(new boolean[graph.edgeCount()]));
				for (NodeCursor c = graph.nodes();;) {
					if (!c.hasCurrent()) {
						break;
					}
					Node3 u = c.current();
					Edge parentArc = (Edge) parentArcs.getObject(u);
					Edge a;
					for (a = u.firstEdge();;) {
						if (a == null) {
							break;
						}
						if (il) {
							break;
						}
						// Skips the node's own tree arc and any arc whose target cannot reach the
						// sink. The rest are priced as cost minus the distance drop they make:
						// distances 5 at u and 3 at the target with cost 4 give 4 - 2 = 2, the
						// extra length of detouring through that arc.
						if (a != parentArc && distances.getDouble(a.target()) < Double.MAX_VALUE) {
							double weight = distances.getDouble(u) - distances.getDouble(a.target());
							// sidetracks
							double sidetrackWeight = costs.get(a) - weight;

							helper.getFirstSet().set(a, sidetrackWeight);
							helper.getSecondSet().set(a, true);

							if (helper.isDebug()) {
								Console2.print("sidetrack: "
										+ helper.describeEdge(a, helper.getFirstSet()));
							}
						} else if (helper.isDebug()) {
							// shortest paths
							Console2.print("shortpath: "
									+ helper.describeEdge(a, costs));
						}
						a = a.nextOutEdge();
					}
					c.advance();
				}

				// visit the shortest path tree from the sink outwards
				NodeQueue queue = new NodeQueue(graph.nodeCount());
				queue.push(sink);
				while (!queue.isEmpty()) {
					Node3 v = (Node3) queue.pop();
					Edge parentArc = (Edge) parentArcs.getObject(v);
					// A node is queued only after the node its parent arc leads to has been
					// popped, so buildSidetracks always gets a parent index that was handled
					// earlier; -1 marks the sink.
					helper.buildSidetracks(v.index(), parentArc == null ? -1 : parentArc.target().index());
					for (Edge a = v.firstInEdge(); a != null; a = a.nextInEdge()) {
						Node3 w = a.source();
						if (il) {
							break;
						}
						// follow only the arcs that belong to the tree
						if (parentArcs.getObject(w) == a) {
							queue.push(w);
						}
					}
				}

				// A null entry at the source leaves candidates null, so only the tree path is
				// yielded.
				if (helper.getNodes()[source.index()] != null) {
					// construct candidate path arrays
					if (helper.isDebug()) {
						for (int i = 0; i < helper.getNodes().length; i++) {
							Console2.print("tree for  node " + i);
							helper.printTree(helper.getNodes()[i], 0);
						}
					}
					CandidateComparator comparator = new CandidateComparator(this);
					foundPaths = new Candidate[maxPaths + 1];
					foundCount = 0;
					currentPath = new Candidate();
					// An index of -1 stands for the tree node's own arc rather than a slot in its
					// sidetrack array, and the delta is that arc's sidetrack cost.
					currentPath.delta = helper.getFirstSet().get(helper.getNodes()[source.index()].edge);
					currentPath.index = -1;
					currentPath.heapNode = helper.getNodes()[source.index()];
					currentPath.next = null;
					// Entries are added as clones, which lets currentPath serve again as scratch.
					candidates = new BinaryHeap(4 * (maxPaths + 1), comparator);
					// add the root of the source tree to the heap
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD "
								+ helper.describeEdge(
										currentPath.heapNode.edge,
										helper.getFirstSet())
								+ " count=" + candidates.size());
					}
				}
			}
			// Counts the tree path, so pathLimit includes it.
			count++;
		}
	}

	void computeNext() {
		boolean il = GraphPartitions.debug;
		nextPath = null;
		// Example with pathLimit 3: the tree path makes count 1, two advances yield paths at
		// counts 2 and 3, and the next advance stops at 4.
		if (candidates == null || candidates.isEmpty() || ++count > pathLimit) {
			return;
		}
		// The top is only peeked here; it is polled after its path has been built.
		Candidate topCandidate = (Candidate) candidates.getElement(0);
		EdgeList deviations = new EdgeList();
		if (helper.isDebug()) {
			Console2.print("---------------------------------");
		}
		if (helper.isDebug()) {
			Console2.println("top->weight=" + (int) (topCandidate.delta));
		}
		Edge crossArc;
		// Index -1 selects the heap node's own arc; any other index selects a slot in its
		// sidetrack array.
		if (topCandidate.index == -1) {
			crossArc = topCandidate.heapNode.edge;
			do {
				if (il) {
					crossArc = (Edge) topCandidate.heapNode.sidetracks.getElement(topCandidate.index);
				}
				break;
			} while (il);
		} else {
			// sidetrack edge
			crossArc = (Edge) topCandidate.heapNode.sidetracks.getElement(topCandidate.index);
		}
		deviations.addLast(crossArc);
		if (helper.isDebug()) {
			Console2.println("  cutArc="
					+ helper.describeEdge(crossArc, helper.getFirstSet()));
		}
		// collect the sidetrack arcs along the chain of candidates
		boolean printBlank;
		// Follows next links back through the candidates this one was spawned from. An ancestor's
		// arc is added only when the step from it was a jump into another node's tree. Moves to a
		// left or right child, into a node's sidetrack array or down within that array replace the
		// ancestor's arc instead of adding to it.
		for (;;) {
			Candidate next = topCandidate.next;
			if (next == null) {
				printBlank = helper.isDebug();
				break;
			}
			int nextIdx = next.index;
			if (il) {
				printBlank = nextIdx != 0;
				break;
			}
			if ((nextIdx != -1 || topCandidate.index != 0 && topCandidate.heapNode != next.heapNode.left
					&& topCandidate.heapNode != next.heapNode.right) && (next.index < 0 || topCandidate.index == -1)) {
				Edge offHeapArc;
				if (next.index == -1) {
					offHeapArc = next.heapNode.edge;
					if (il) {
						offHeapArc = (Edge) next.heapNode.sidetracks.getElement(next.index);
					}
				} else {
					offHeapArc = (Edge) next.heapNode.sidetracks.getElement(next.index);
				}
				deviations.addLast(offHeapArc);
				if (helper.isDebug()) {
					if (helper.isDebug()) {
						Console2.print("  cutArc="
								+ helper.describeEdge(offHeapArc, costs));
					}
				}
			}
			topCandidate = next;
		}
		if (printBlank) {
			Console2.print("");
		}
		{
			// For each deviation arc in list order, the tree path from the previous vertex to the
			// arc's source is appended, then the arc itself. The tree path from the last arc's
			// target to the sink closes the path.
			EdgeList computedPath = new EdgeList();
			Node3 prevSidetrackVertex = source;
			EdgeCursor cursor = deviations.edgeCursor();
			while (cursor.hasCurrent()) {
				Edge path = cursor.current();
				helper.collectEdges(prevSidetrackVertex, path.source(), parentArcs, computedPath);
				prevSidetrackVertex = path.target();
				computedPath.add(path);
				cursor.advance();
				if (il) {
					break;
				}
			}
			helper.collectEdges(prevSidetrackVertex, sink, parentArcs, computedPath);
			// store path
			nextPath = computedPath;
			// Grows by the current length, capped at 1024 extra slots: 5 becomes 10 and 2000
			// becomes 3024.
			if (foundPaths.length <= foundCount) {
				// expand the array
				Candidate[] p2 = new Candidate[foundPaths.length + Math.min(foundPaths.length, 1024)];
				System.arraycopy(foundPaths, 0, p2, 0, foundPaths.length);
				foundPaths = p2;
			}
			// remove a path from the heap
			foundPaths[foundCount++] = currentPath.next = (Candidate) candidates.poll();
			if (helper.isDebug()) {
				Console2.print("HEAPPOP   count=" + candidates.size());
			}
			int lastHeapPos = currentPath.next.index;
			SidetrackNode from = currentPath.next.heapNode;
			double lastWeight = currentPath.next.delta;
			if (helper.isDebug()) {
				Console2.print("lastWeight = " + (int) (lastWeight) + " lastHeapPos=" + lastHeapPos);
			}
			Edge spawnVertex;
			if (lastHeapPos != -1) {
				spawnVertex = (Edge) from.sidetracks.getElement(lastHeapPos);
				if (helper.isDebug()) {
					Console2.print("spawnVertex="
							+ helper.describeEdge(spawnVertex, helper.getFirstSet()));
				}
				// continue from the same side vertex
				currentPath.heapNode = from;
				// A candidate at slot p of a sidetrack array spawns slots 2p+1 and 2p+2, a
				// binary-heap layout within that array.
				int iChild = (2 * lastHeapPos + 1);
				if (from.sidetrackCount > iChild) {
					currentPath.index = iChild;
					// A replacement keeps the old delta but swaps the spawn arc's sidetrack cost
					// for the new arc's: delta 7, spawn cost 2 and child cost 3 give 8.
					currentPath.delta = lastWeight
							+ helper.getFirstSet().get(currentPath.heapNode.sidetracks.getElement(iChild))
							- helper.getFirstSet().get(spawnVertex);
					if (helper.isDebug()) {
						Console2.print("newPath.heapPos=" + currentPath.index
								+ "  from->arcHeap[iChild]="
								+ helper.describeEdge((Edge) from.sidetracks.getElement(iChild), helper.getFirstSet()));
					}
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD "
								+ helper.describeEdge((Edge) currentPath.heapNode.sidetracks.getElement(iChild),
										helper.getFirstSet())
								+ " count=" + candidates.size());
					}
					if (from.sidetrackCount > ++iChild) {
						currentPath.index = iChild;
						currentPath.delta = lastWeight
								+ helper.getFirstSet().get(currentPath.heapNode.sidetracks.getElement(iChild))
								- helper.getFirstSet().get(spawnVertex);
						if (helper.isDebug()) {
							Console2.print("newPath.heapPos=" + currentPath.index
									+ "  from->arcHeap[iChild]="
									+ helper.describeEdge((Edge) from.sidetracks.getElement(iChild), helper.getFirstSet()));
						}
						candidates.add(currentPath.clone());
						if (helper.isDebug()) {
							Console2.print("HEAPADD "
									+ helper.describeEdge(
											(Edge) currentPath.heapNode.sidetracks.getElement(iChild),
											helper.getFirstSet()) + " count="
									+ candidates.size());
						}
					}
				}
			} else {
				spawnVertex = from.edge;
				if (helper.isDebug()) {
					Console2.print("spawnVertex="
							+ helper.describeEdge(spawnVertex, helper.getFirstSet()));
				}
				currentPath.index = -1;
				// add left side child
				if (from.left != null) {
					if (helper.isDebug()) {
						Console2.print("from->left->arc="
								+ helper.describeEdge(from.left.edge, helper.getFirstSet()));
					}
					currentPath.heapNode = from.left;
					currentPath.delta = lastWeight + helper.getFirstSet().get(currentPath.heapNode.edge)
							- helper.getFirstSet().get(spawnVertex);
					if (helper.isDebug()) {
						Console2.print("newPath.weight=" + (int) (currentPath.delta));
					}
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD "
								+ helper.describeEdge(
										currentPath.heapNode.edge,
										helper.getFirstSet())
								+ " count=" + candidates.size());
					}
				}
				if (from.right != null) {
					if (helper.isDebug()) {
						Console2.print("from->right->arc="
								+ helper.describeEdge(from.right.edge, helper.getFirstSet()));
					}
					currentPath.heapNode = from.right;
					currentPath.delta = lastWeight + helper.getFirstSet().get(currentPath.heapNode.edge)
							- helper.getFirstSet().get(spawnVertex);
					if (helper.isDebug()) {
						Console2.print("newPath.weight=" + (int) (currentPath.delta));
					}
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD "
								+ helper.describeEdge(
										currentPath.heapNode.edge,
										helper.getFirstSet())
								+ " count=" + candidates.size());
					}
				}
				if (from.sidetrackCount > 0) {
					if (helper.isDebug()) {
						Console2.print("from->arcHeapSize="
								+ from.sidetrackCount);
					}
					currentPath.index = 0;
					currentPath.heapNode = from;
					currentPath.delta = lastWeight
							+ helper.getFirstSet().get(currentPath.heapNode.sidetracks.getElement(0))
							- helper.getFirstSet().get(spawnVertex);
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD " + helper.describeEdge((Edge) currentPath.heapNode.sidetracks.getElement(0),
								helper.getFirstSet()) + " count=" + candidates.size());
					}
				}
			}
			{
				// continue with the tree of the spawn arc's target
				SidetrackNode outgoingPathGraphEntry = helper.getNodes()[spawnVertex.target().index()];
				if (outgoingPathGraphEntry != null) {
					currentPath.index = -1;
					currentPath.heapNode = outgoingPathGraphEntry;
					currentPath.delta = lastWeight
							+ helper.getFirstSet().get(currentPath.heapNode.edge);
					if (helper.isDebug()) {
						Console2.print("pathGraph[spawnVertex->dest]->arc"
								+ helper.describeEdge(currentPath.heapNode.edge, helper.getFirstSet())
								+ " newPath.weight="
								+ (int) (currentPath.delta));
					}
					candidates.add(currentPath.clone());
					if (helper.isDebug()) {
						Console2.print("HEAPADD "
								+ helper.describeEdge(currentPath.heapNode.edge, helper.getFirstSet())
								+ " count=" + candidates.size());
					}
				}
			}
		}
	}

	/**
	 * Only forward iteration is offered; moving back, restarting, jumping to the end and size all
	 * throw.
	 */
	public void retreat() {
		throw new UnsupportedOperationException("prev() not supported");
	}

	public void reset() {
		throw new UnsupportedOperationException("toFirst() not supported");
	}

	public void moveToLast() {
		throw new UnsupportedOperationException("toLast() not supported");
	}

	public int size() {
		throw new UnsupportedOperationException("size() not supported");
	}
}
