/*
 * Holds a start or end event of a site with two boxes: bounds() gives the start box and
 * getSecondBounds the end box.
 */
package app.graph.layout;

import app.geom.Box2;
import app.geom.Item;
import app.linked.Node3;

/**
 * Describes a start or end event of a site with two bounds.
 */
class SiteEvent implements Item  {

	final static byte KIND_START = 0;
	final static byte KIND_END = 1;

	private Box2 startBounds;
	private Box2 endBounds;
	private Node3 site;
	private byte kind;

	SiteEvent(Box2 startBounds, Box2 endBounds, Node3 originSite, byte kind) {
		this.startBounds = startBounds;
		this.endBounds = endBounds;
		site = originSite;
		this.kind = kind;
	}

	/**
	 * True only for KIND_START events.
	 */
	public boolean isSegment() {
		return kind == KIND_START;
	}

	public Node3 getSite() {
		return site;
	}

	public Box2 getSecondBounds() {
		return endBounds;
	}

	public Box2 bounds() {
		return startBounds;
	}

}
