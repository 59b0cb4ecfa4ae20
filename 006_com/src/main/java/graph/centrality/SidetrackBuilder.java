/*
 * Builds persistent sidetrack heaps for the k-shortest-path search and creates the iterator that
 * consumes them. State comes in through the static setters: edges gives the node whose out-edges
 * are scanned at each index, firstSet holds edge values, secondSet flags sidetrack edges, and
 * nodes receives one tree per index. buildSidetracks puts a node's smallest sidetrack in a tree
 * node, keeps the rest in a BinaryHeap ordered by DistanceComparator, and inserts the tree node
 * into a copy of the previous index's tree, so earlier trees stay unchanged. Output appears only
 * when DEBUG is set.
 */
package graph.centrality;

import app.linked.ChainList;
import app.linked.Cursor2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeList;
import app.linked.EdgeMap;
import app.linked.Graph;
import app.linked.Node3;
import graph.transform.Console2;

class SidetrackBuilder {
	/**
	 * Collects the elements produced by a {@link KShortestPathIterator} into a list.
	 */
	public ChainList createSidetrackHeap(Graph graph, DataProvider valueProvider,
			Node3 src, Node3 dst, int k) {
		ChainList result = new ChainList();
		// The last two arguments both get k here, whereas createSidetrackTree passes 31 for the
		// first of them.
		Cursor2 sidetracks = new KShortestPathIterator(
				this, graph, valueProvider, src, dst, k, k);
		result.appendFromCursor(sidetracks);
		return result;
	}

	public Cursor2 createSidetrackTree(Graph graph, DataProvider valueProvider,
			Node3 src, Node3 dst, int k) {
		return new KShortestPathIterator(
				this, graph, valueProvider, src, dst, 31, k);
	}
	
	/**
	 * Builds the sidetrack heap of node currIndex from its sidetrack edges
	 * and merges it into the heap of node prevIndex (-1 for none).
	 */
	void buildSidetracks(int currIndex, int prevIndex) {
		if (DEBUG) {
			Console2.print("buildSidetracksHeap(" + currIndex + "," + prevIndex + ")");
		}
		SidetrackNode prev = null;
		// prevIndex -1 means there is no earlier tree, so the new node becomes a root on its own.
		if (prevIndex != -1)
			prev = nodes[prevIndex];
		Edge src = edges[currIndex].firstEdge();

		int heapSize = 0;
		Edge min = null;
		// The first sidetrack seeds min and each later one adds to heapSize, so heapSize ends one
		// below the sidetrack count; deltas 4, 2, 6 give min at delta 2 and heapSize 2. On equal
		// deltas the earlier edge stays min.
		for (Edge e = src; e != null; e = e.nextOutEdge()) {
			boolean isSideTrack = secondSet.getBoolean(e);
			double delta = firstSet.getDouble(e);
			if (DEBUG) {
				Console2.print("edge=" + e + " isSideTrack=" + isSideTrack 
						+ "  delta=" + delta); 
			}
			if (isSideTrack) {
				if (min == null) {
					min = e;
				} else {
					if (delta < firstSet.getDouble(min))
						min = e;
					heapSize++;
				}
			}
		}

		if (min != null) {
			if (DEBUG) {
				Console2.print("heapSize=" + heapSize + "  min=" 
						+ describeEdge(min, firstSet));
			}
			nodes[currIndex] = new SidetrackNode();
			nodes[currIndex].edge = min;
			nodes[currIndex].sidetrackCount = heapSize;
			nodes[currIndex].nodeIndex = currIndex;
			if (heapSize > 0) {
				Edge[] heapElements = new Edge[heapSize];
				int count = 0;
				for (Edge e = edges[currIndex].firstEdge(); e != null; e = e.nextOutEdge()) {
					boolean isSideTrack = secondSet.getBoolean(e);
					// Excluding min leaves exactly heapSize edges, filling the array to its end.
					if (isSideTrack && e != min)
						heapElements[count++] = e;
				}
				DistanceComparator comparator = new DistanceComparator(this);
				nodes[currIndex].sidetracks = new BinaryHeap(heapElements, comparator);
			} else {
				nodes[currIndex].sidetracks = null;
			}
	
			if (DEBUG)
				Console2.print("preTreeHeapAdd");
			printTree(nodes[currIndex], 0);
			// The merge copies prev's insertion path instead of changing it, so nodes[prevIndex]
			// still describes its own tree.
			nodes[currIndex] = mergeHeaps(prev, nodes[currIndex]);
			if (DEBUG)
				Console2.print("postTreeHeapAdd");
			printTree(nodes[currIndex], 0);
		} else {
			if (DEBUG)
				Console2.print("no sidetracks. propagating prev");
			// With no sidetrack, this index shares the previous tree object, or null when there is
			// none.
			nodes[currIndex] = prev;
		}
	}

	void collectEdges(Node3 dst, Node3 src, DataProvider prevProvider,
			EdgeList result) {
		Node3 curr = dst;
		// Follows each node's parent edge to that edge's target until src is reached, so edges are
		// collected from dst toward src.
		while (curr != src) {
			Edge e = (Edge) prevProvider.getParentEdge(curr);
			result.add(e);
			curr = e.target();
		}
	}

	void printTree(SidetrackNode node, int level) {
		// Recursion and indentation loops run even with DEBUG off; only the printing is gated.
		for (int i = 0; i < level; i++)
			if (DEBUG)
				Console2.printInline(" ");
		if (node == null) {
			if (DEBUG)
				Console2.print("-");
			return;
		} else {
			if (DEBUG)
				Console2.printInline(describeEdge(node.edge, firstSet) 
					+ " nDescent="
					+ node.descentCount); 
		}
		if (DEBUG)
			Console2.printInline(" [");
		if (node.sidetracks != null) {
			for (int i = 0; i < node.sidetrackCount; i++) {
				if (DEBUG)
					Console2.printInline(describeEdge((Edge) 
						node.sidetracks.getElement(i), firstSet));
			}
		}
		if (DEBUG)
			Console2.print("]");
		if (node.left != null || node.right != null) {
			printTree(node.left, level + 1);
			printTree(node.right, level + 1);	
		}
	}
	
	String describeEdge(Edge e, DataProvider valueProvider) {
		// The value is cast to int, so 3.7 prints as 3.
		return "(" + e.source().index() + " " + e.target().index() 
		+ " " + (int) valueProvider.getValue(e) + ")"; 
	}

	// returns a heap with n2 added to a copy of n1 (n1 itself is not changed)
	// keeps tree balanced
	SidetrackNode mergeHeaps(SidetrackNode n1, SidetrackNode n2) {
		// n2 is changed in place here and below, so callers pass a fresh node; reaching an empty
		// spot makes it a leaf.
		if (n1 == null) {
			n2.left = n2.right = null;
			n2.descentCount = 0;
			return n2;  // stop recursion
		} 
		if (DEBUG) {
			Console2.print("newTreeHeapAdd(" + n1.nodeIndex + "," 
					+ n2.nodeIndex + ")");
		}

		// Shallow clone: the copy shares its children, which are cloned in turn only along the
		// path the insertion descends.
		n1 = (SidetrackNode) n1.clone();   

		++n1.descentCount;

		// insert into the left subtree when it is the smaller one
		boolean dropLeft = n1.left == null 
			|| (n1.right != null && n1.right.descentCount > n1.left.descentCount);
		// the node with the smaller edge value becomes the root
		if (firstSet.getDouble(n1.edge) > firstSet.getDouble(n2.edge)) {
			// Ties leave n1 on top. When n2 wins, it takes over the copy's children and count, and
			// the copy is pushed down; values 5 and 3 put the edge with 3 at the root.
			n2.left = n1.left;
			n2.right = n1.right;
			n2.descentCount = n1.descentCount;
			if (dropLeft) {
				n2.left = mergeHeaps(n2.left, n1);
				return n2;
			} 
			n2.right = mergeHeaps(n2.right, n1);
			return n2;
		}
		if (dropLeft) {
			n1.left = mergeHeaps(n1.left, n2);
			return n1;
		}
		n1.right = mergeHeaps(n1.right, n2);
		return n1;
	}

    // ===== Accessors and setters =====

    static Node3[] setEdges(SidetrackBuilder builder, Node3[] edges) {
        // Each static setter stores its argument on the given builder and returns it unchanged.
        builder.edges =edges;
        return edges;
    }

    static SidetrackNode[] setNodes(SidetrackBuilder builder, 
            SidetrackNode[] nodes) {
        builder.nodes =nodes;
        return nodes;
    }

    static EdgeMap setFirstSet(SidetrackBuilder builder, EdgeMap firstSet) {
        builder.firstSet =firstSet;
        return firstSet;
    }

    static EdgeMap setSecondSet(SidetrackBuilder builder, EdgeMap secondSet) {
        builder.secondSet =secondSet;
        return secondSet;
    }

    static EdgeMap getFirstSet(SidetrackBuilder builder) {
        return builder.firstSet;
    }

    static EdgeMap getSecondSet(SidetrackBuilder builder) {
        return builder.secondSet;
    }

    static boolean isDebug() {
        return DEBUG;
    }

    static SidetrackNode[] getNodes(SidetrackBuilder builder) {
        return builder.nodes;
    }

    /**
     * Entry i is the tree built for edges[i] by buildSidetracks.
     */
    private SidetrackNode[] nodes;
    private Node3[] edges;
    private EdgeMap firstSet;
    private EdgeMap secondSet;
    private static boolean DEBUG = false;
}
