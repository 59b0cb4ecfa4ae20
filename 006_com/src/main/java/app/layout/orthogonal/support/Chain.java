/*
 * Collects edges in insertion order, together with an integer order and a limit that starts at 10.
 * toString prints the edges followed by "=order[limit]".
 */
package app.layout.orthogonal.support;

import app.linked.EdgeCursor;
import app.linked.EdgeList;
import app.linked.Edge;

public class Chain {

	private EdgeList members;

	private int order;
	private Integer limit = new Integer(10);

	public Chain() {
		members = new EdgeList();
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void addEdge(Edge edge) {
		members.add(edge);
	}

	public EdgeCursor edgeIterator() {
		return members.cursor();
	}

	/** number of edges without the two end edges */
	public int getLength() {
		// The two end edges are excluded, so a chain of 5 edges has length 3.
		return members.size() - 2;
	}

	public String toString() {
		String s = "";
		for (EdgeCursor ec = edgeIterator(); ec.ok(); ec.next()) {
			s += ec.edge() + " ";
		}
		s += "=" + order + "[" + limit + "]";
		return s;
	}
}
