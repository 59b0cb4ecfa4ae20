package app.labels;

import app.geom.Point2;
import app.linked.ChainList;

/**
 * A Placement is a position where a node may possibly be placed.
 */
class Placement {
	/**
	 * X ordinate of placement.
	 */
	final int x;

	/**
	 * Y ordinate of placement.
	 */
	final int y;
	
	/**
	 * Index of original node.
	 */
	final int index;
	
	/**
	 * Options from which this placement was derived.
	 */
	final ChainList options;
	
	/**
	 * Construct Placement.
	 */
	private Placement(Point2 point, int index) {
		// The int casts truncate toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
		this.x = (int) point.x;
		this.y = (int) point.y;
		this.index = index;
		// Every constructor starts with its own empty option list, so Placements never share one.
		this.options = new ChainList();
	}

	/**
	 * Construct Placement.
	 */
	Placement(Point2 point, int index, Candidate option) {
		this(point, index);
                this.options.add(option);

	}  /* Placement */

	/**
	 * Construct Placement.
	 */
	Placement(Point2 point, int index, Candidate option1, Candidate option2) {
		this(point, index);
                this.options.add(option1);
                this.options.add(option2);
	}  /* Placement */
				
}
