package app.graph.layout;

import app.geom.Box2;
import app.geom.Point2;
import app.linked.Node3;

/**
 * Describes a region reserved for some site.  The bounds are stored
 * relative to the anchor's location.
 */
class PlacedSite {

	/**
	 * The site this region belongs to.
	 */
	private Node3 site;

	/**
	 * The node whose position the bounds are relative to.
	 */
	private Node3 anchor;

	/**
	 * The reserved region, relative to the anchor.
	 */
	private Box2 bounds;
        private final Nodes owner;

	/**
	 * Stores the given bounds relative to the anchor's current position.
	 */
	public PlacedSite(Nodes owner, Node3 site, Node3 anchor, Box2 bounds) {
            this.owner = owner;
            this.site = site;
            this.anchor = anchor;
            // Bounds are stored relative to the anchor's position at construction.
            Point2 p = Nodes.graphOf(owner).positionOf(anchor);
            this.bounds = new Box2(
                bounds.getX() - p.getX(),
                bounds.getY() - p.getY(),
                bounds.getWidth(),
                bounds.getHeight()
            );
	}

        /**
         * Accesses the node the bounds are relative to.
         */
        public Node3 getAnchor() {
            return anchor;
        }

        public Box2 getBounds() {
            return bounds;
        }

        /**
         * Rebuilds absolute bounds from the anchor's current position, so the region moves with
         * the anchor.
         */
        public Box2 getTransformedBounds() {
            Point2 p = Nodes.graphOf(owner).positionOf(anchor);
            return new Box2(
                p.getX() + bounds.getX(),
                p.getY() + bounds.getY(),
                bounds.getWidth(),
                bounds.getHeight()
            );
        }

        public Node3 getSite() {
            return site;
        }
}
