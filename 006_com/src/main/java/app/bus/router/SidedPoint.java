/*
 * Point2D.Double carrying a side flag, which the two-argument constructor sets to true.
 */
package app.bus.router;

import java.awt.geom.Point2D;

class SidedPoint extends Point2D.Double {


	boolean belowSide;


	SidedPoint(double x, double y) {
		this(x, y, true);
	}


	SidedPoint(double x, double y, boolean belowSide) {
		super(x, y);
		this.belowSide = belowSide;
	}


}
