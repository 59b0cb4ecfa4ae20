/*
 * Base type for point constraints, each carrying a threshold, a Painter shape and an optional tag.
 * Subclasses implement adjust, which moves an end point and reports through bit flags which axes
 * it changed, and isSatisfied. Constraints sort by threshold through compareTo, and the create
 * factories build AxisConstraint instances.
 */
package app.layout3;

import app.geom.Point2;
import graph.transform.NumberUtil;
import java.awt.geom.Point2D;

public abstract class Constraint implements Comparable {
	/**
	 * Bit flags returned by adjust and combined with OR, so ADJUSTED_XY equals ADJUSTED_X |
	 * ADJUSTED_Y.
	 */
	public static final byte ADJUSTED_X = 1;
	public static final byte ADJUSTED_Y = 2;
	public static final byte ADJUSTED_XY = 3;
	public static final byte ADJUSTED_NONE = 0;
	/**
	 * Its shape is the fallback for constraints built without one.
	 */
	public static final Constraint DEFAULT = new FixedConstraint(0, new NullShape());

	private Painter shape;
	private Object tag;
	private double threshold;

	protected Constraint(double threshold) {
		this(threshold, null);
	}
	protected Constraint(double threshold, Painter shape) {
		this(threshold, shape, null);
	}
	protected Constraint(double threshold, Painter shape, Object tag) {
		this.threshold = threshold;
		// DEFAULT itself is built with a NullShape, so this fallback is not read while DEFAULT is
		// being initialised.
		this.shape = shape != null ? shape : DEFAULT.getShape(null, null);
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	protected void setTag(Object tag) {
		this.tag = tag;
	}

	public double getThreshold() {
		return threshold;
	}
	/**
	 * Implementations write into end and return type with the flag of each axis they changed ORed
	 * in.
	 */
	public abstract byte adjust(Point2 start, Point2D.Double end, byte type);
    public abstract boolean isSatisfied(Point2 start, Point2 end, byte type);

	public int compareTo(Object obj) {
		Constraint c = (Constraint)obj;
		// Orders by threshold alone, so different constraints with equal thresholds compare as 0.
		return NumberUtil.compare(getThreshold(), c.getThreshold());
	}

	public Painter getShape(AbstractRouter router, Point2 startPos) {
		return shape;
	}

	public static Constraint create(double threshold, Painter shape, boolean hor, double value) {
		return new AxisConstraint(threshold, shape, hor, value, null);
	}
	public static Constraint create(double threshold, Painter shape, boolean hor, double value, Object tag) {
		return new AxisConstraint(threshold, shape, hor, value, tag);
	}
}
