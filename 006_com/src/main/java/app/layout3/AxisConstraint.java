/*
 * Pins one coordinate of a point to a fixed value, x when horizontal and y otherwise. adjust
 * overwrites that coordinate and sets that axis's flag, and isSatisfied tests exact equality on
 * the same axis.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class AxisConstraint extends Constraint {
	private final boolean horizontal;
	private final double value;

	public AxisConstraint(double threshold, Painter shape, boolean horizontal, double value, Object tag) {
		super(threshold, shape, tag);

		this.horizontal = horizontal;
		this.value = value;
	}
	public byte adjust(Point2 startPos, Point2D.Double corrected, byte type) {
		if (horizontal) {
			corrected.x = value;
			// Example: an incoming type of ADJUSTED_Y (2) becomes 3, which is ADJUSTED_XY.
			return (byte)(type | ADJUSTED_X);
		} else {
			corrected.y = value;
			return (byte)(type | ADJUSTED_Y);
		}
	}

	public boolean isSatisfied(Point2 startPos, Point2 b, byte type) {
		if (horizontal)
			return b.x == value;
		else
			return b.y == value;
	}
}
