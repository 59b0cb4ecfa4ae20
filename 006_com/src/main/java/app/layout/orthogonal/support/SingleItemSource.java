/*
 * Presents one node as every side: top, bottom, left and right each return the node given to the
 * constructor.
 */
package app.layout.orthogonal.support;

import app.linked.Node3;

class SingleItemSource implements Sides {
	Node3 item;

	SingleItemSource(Node3 item) {
		super();
		this.item = item;
	}

	public Node3 getTop() {
		return item;
	}

	public Node3 getBottom() {
		return item;
	}

	public Node3 getLeft() {
		return item;
	}

	public Node3 getRight() {
		return item;
	}
}
