/*
 * Mutable holder for one node per side. The setters are package-private, while the getters that
 * implement Sides are public.
 */
package app.layout.orthogonal.support;

import app.linked.Node3;

class SideSet implements Sides {
	Node3 top;
	Node3 bottom;
	Node3 left;
	Node3 right;

	void setTop(Node3 top) {
		this.top = top;
	}

	void setBottom(Node3 bottom) {
		this.bottom = bottom;
	}

	void setLeft(Node3 left) {
		this.left = left;
	}

	void setRight(Node3 right) {
		this.right = right;
	}

	public Node3 getTop() {
		return top;
	}

	public Node3 getBottom() {
		return bottom;
	}

	public Node3 getLeft() {
		return left;
	}

	public Node3 getRight() {
		return right;
	}

}
