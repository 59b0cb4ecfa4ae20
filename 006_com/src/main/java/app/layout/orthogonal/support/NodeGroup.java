/*
 * Holds a growable list of edges, an index, a weight and flags. It also keeps an array copy of the
 * list, which is rebuilt after each add so that getEdges and getOtherEnd see the current contents.
 */
package app.layout.orthogonal.support;

import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeList;

/** a group of edges with an index and a weight */
public class NodeGroup {

	public EdgeList entries = new EdgeList();
	public Edge[] edges;

	public int index;
	public int weight;
	public int flags = FLAG_NONE;

	static public final int FLAG_NONE = 0;
	static public final int FLAG_FORWARD = 1;
	static public final int FLAG_BACKWARD = 2;

	/**
	 * The edges array stays null until the first addEdge.
	 */
	public NodeGroup(int index) {
		this.index = index;
	}

	public NodeGroup(Edge edge, int index) {
		this.index = index;
		entries.add(edge);
		edges = (Edge[]) entries.toArray(new Edge[1]);
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** adds an edge to this group */
	public void addEdge(Edge edge) {
		entries.add(edge);
		edges = (Edge[]) entries.toArray(new Edge[entries.size()]);
	}

	public EdgeCursor edgeIterator() {
		return entries.cursor();
	}

	public Edge[] getEdges() {
		return edges;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public Edge getOtherEnd(Edge edge) {
		// Compares by reference: it returns the first edge unless that is the given edge,
		// otherwise the second, so the group needs at least two edges.
		return (edges[0] != edge) ? edges[0] : edges[1];
	}
}
