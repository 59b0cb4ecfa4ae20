package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class HorizontalSnapConstraint extends Constraint{

	boolean snapped;
	private final EditHandler model;
	
	HorizontalSnapConstraint(EditHandler model, double limit, Boundable visual) {
		super(limit, visual);
		
		this.model = model;
	}

	/**
	 * Overridden to only activate when a row-able point is found
	 */
	@Override
	public boolean isSatisfied(Point2 origin, Point2 target, byte mask) {
		// This is true only after adjust found bit 2 clear, and only for a target on the model's
		// row at a different x.
		if(snapped) {
			if(target.x != model.getPoint().x && target.y == model.getPoint().y) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets snapped when bit 2 of the alignment mask is clear
	 * Alters the y-coordinate to allow the point to be row-able
	 */
	@Override
	public byte adjust(Point2 origin, Point2D.Double target, byte mask) {
		// The y is always forced onto the model's row, and bit 2 is set so later constraints see y
		// as taken.
		snapped = (mask & 2) == 0;
		target.y = model.getPoint().y;
		return (byte) (mask | 2);
	}
}
