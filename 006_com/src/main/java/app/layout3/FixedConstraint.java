/*
 * Constraint that never moves a point: adjust returns the type flags untouched and isSatisfied
 * always reports false.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class FixedConstraint extends Constraint {

	FixedConstraint(double threshold, Painter shape) {
		super(threshold, shape);
	}
	
	public byte adjust(Point2 startPos, Point2D.Double b2, byte type) {
		return type;
	}

	public boolean isSatisfied(Point2 startPos, Point2 b, byte type) {
		return false;
	}
}
