/*
 * Describes a rounded balloon outline with a triangular arrow for JIDE's BalloonShape interface.
 * It supplies the outline path, the arrow-tip hot spot, the content insets and a signed distance
 * to the edge. The direction field picks the side. The path is built in only two orientations,
 * arrow at the bottom or arrow at the right, and is rotated 180 degrees about the centre for the
 * other two. Where the arrow sits along its side comes from computeArrowOffset, which the outline,
 * hot spot and distance code all share, so changing the position moves all three together.
 */
package com.welneria.framework.gui.tooltip;

import com.jidesoft.tooltip.BalloonShape;
import com.jidesoft.tooltip.BalloonTip;
import com.jidesoft.tooltip.shapes.RoundedRectangularShape;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.SwingConstants;

public class ArrowBalloonShape implements BalloonShape {

	/**
	 * Used for the content insets and for edge-distance falloff; the drawn corners follow
	 * getPadding instead.
	 */
	private int cornerRadius = 15;
	/**
	 * For TOP and BOTTOM, arrowHeight is the arrow's depth and arrowWidth its base; for LEFT and
	 * RIGHT the two roles swap.
	 */
	private int arrowHeight = 12;
	private int arrowWidth = 12;
	/**
	 * Fraction along the arrow side; 0.5 puts the arrow at the centre.
	 */
	private double arrowPosition = 0.5;
	/**
	 * Pixels added after the fraction is applied; may be negative.
	 */
	private int arrowOffset = 0;
	// Side of the target on which the balloon sits; the arrow is drawn on the opposite side.
	private int direction = SwingConstants.TOP;

	@Override
	public Shape createOutline(Dimension size, Dimension rtl) {
		int width = size.width;
		int height = size.height;

		GeneralPath p;
		switch (direction) {
		case SwingConstants.BOTTOM: {
			p = buildTopPath(size, getPadding());
			// Rotating the TOP path half a turn about the centre puts the arrow on the top edge
			// and mirrors x to width - x. getHotSpot's reversed offset matches this, up to
			// rounding.
			p.transform(AffineTransform.getRotateInstance(Math.toRadians(180), width / 2, height / 2));
			break;
		}

		case SwingConstants.LEFT: {
			// The LEFT outline needs no rotation: its arrow points right, toward a target on that
			// side.
			p = buildRightPath(size, getPadding());
			break;
		}

		case SwingConstants.RIGHT: {
			p = buildRightPath(size, getPadding());
			p.transform(AffineTransform.getRotateInstance(Math.toRadians(180), width / 2, height / 2));
			break;
		}

		case SwingConstants.TOP: {
			p = buildTopPath(size, getPadding());
			break;

		}
		default:
			// Unknown directions fall back to the TOP outline.
			p = buildTopPath(size, getPadding());
		}

		return p;
	}

	/**
	 * How far the outline sits in from the edges, and the size of its corner curves; subclasses
	 * may override it.
	 */
	protected int getPadding() {
		return 2;
	}

	/**
	 * Traces clockwise from the top left. The body fills height minus arrowHeight, the arrow base
	 * spans arrowWidth centred on the arrow x along the body's bottom, and the tip reaches the
	 * bottom edge. Example: width 100, height 60 and the default sizes give an arrow x of 50, a
	 * base from 44 to 56 at y 47, and the tip at (50, 59).
	 */
	private GeneralPath buildTopPath(Dimension size, int padding) {
		int width = size.width;
		int height = size.height;

		int height1 = (height - this.arrowHeight);

		int width1 = width;
		int arrOffset = computeArrowCoordinate(width);
		int arrPointLeft = arrOffset - (this.arrowWidth / 2);
		int arrPointRight = arrOffset + (this.arrowWidth / 2);
		// Draws every edge 1 px in from the component bounds.
		int yPadding = 1;

		GeneralPath p1 = new GeneralPath();
		p1.moveTo(padding, yPadding);
		p1.lineTo(width1 - padding - yPadding, yPadding);
		// Each curveTo rounds one corner over about padding pixels, with its second control point
		// on the corner itself.
		p1.curveTo(width1 - padding - yPadding, yPadding, width1 - yPadding, yPadding, width1 - yPadding, padding);
		p1.lineTo(width1 - yPadding, height1 - padding - yPadding);
		p1.curveTo(width1 - yPadding, height1 - padding - yPadding, width1 - yPadding, height1 - yPadding,
				width1 - padding - yPadding, height1 - yPadding);
		p1.lineTo(arrPointRight, height1 - yPadding);
		p1.lineTo(arrOffset, height - yPadding);
		p1.lineTo(arrPointLeft, height1 - yPadding);
		p1.lineTo(padding, height1 - yPadding);
		p1.curveTo(padding, height1 - yPadding, yPadding, height1 - yPadding, yPadding, height1 - padding - yPadding);
		p1.lineTo(yPadding, padding - yPadding);
		p1.curveTo(yPadding, padding - yPadding, yPadding, yPadding, padding - yPadding, yPadding);

		p1.closePath();

		return p1;
	}

	private int computeArrowCoordinate(int side) {
		return computeArrowOffset(side, false);
	}

	/**
	 * reverse mirrors the fraction to 1 - fraction and negates the offset, which gives the
	 * coordinate inside a path rotated 180 degrees. Example: side 100, position 0.3, offset 5
	 * gives 30 + 5 = 35 forward and 70 - 5 = 65 reversed, which is 100 - 35. The cast truncates
	 * before the offset is added.
	 */
	private int computeArrowOffset(int side, boolean reverse) {
		double from = reverse ? 1 - getArrowPosition() : getArrowPosition();
		int off = reverse ? -getArrowOffset() : getArrowOffset();
		int arrOffset = (int) (side * from) + off;
		return arrOffset;
	}

	/**
	 * Same trace, with the arrow on the right edge. The body width is width minus arrowWidth, the
	 * base spans arrowHeight vertically around the arrow y, and the tip sits at x = width - 1.
	 */
	private GeneralPath buildRightPath(Dimension size, int padding) {
		int width = size.width;
		int height = size.height;

		int width1 = (width - this.arrowWidth);
		int arrPointTop = computeArrowCoordinate(height) - (this.arrowHeight / 2);
		int arrPointBottom = computeArrowCoordinate(height) + (this.arrowHeight / 2);
		int yPadding = 1;

		GeneralPath p1 = new GeneralPath();
		p1.moveTo(padding, yPadding);
		p1.lineTo(width1 - padding - yPadding, yPadding);
		p1.curveTo(width1 - padding - yPadding, yPadding, width1 - yPadding, yPadding, width1 - yPadding, padding);
		p1.lineTo(width1 - yPadding, arrPointTop);
		p1.lineTo(width - yPadding, computeArrowCoordinate(height));
		p1.lineTo(width1 - yPadding, arrPointBottom);
		p1.lineTo(width1 - yPadding, height - padding);
		p1.curveTo(width1 - yPadding, height - padding, width1 - yPadding, height, width1 - padding,
				height - yPadding);
		p1.lineTo(padding, height - yPadding);
		p1.curveTo(padding, height - yPadding, yPadding, height - yPadding, yPadding, height - padding - yPadding);
		p1.lineTo(yPadding, padding - yPadding);
		p1.curveTo(yPadding, padding - yPadding, yPadding, yPadding, padding - yPadding, yPadding);

		p1.closePath();

		return p1;
	}

	@Override
	public Point getHotSpot(Dimension bSize) {
		int width = bSize.width;
		int height = bSize.height;

		Point res = null;
		switch (direction) {
		case SwingConstants.BOTTOM: {
			int arrOffset = computeArrowOffset(width, true);
			res = new Point(arrOffset, 0);
			break;
		}
		case SwingConstants.LEFT: {
			int arrOffset = computeArrowCoordinate(height);
			res = new Point(width, arrOffset);
			break;
		}

		case SwingConstants.RIGHT: {
			int arrOffset = computeArrowOffset(height, true);
			res = new Point(0, arrOffset);
			break;
		}
		case SwingConstants.TOP: {
			int arrOffset = computeArrowCoordinate(width);
			res = new Point(arrOffset, height);
			break;
		}
		default: {
			int arrOffset = computeArrowCoordinate(width);
			res = new Point(arrOffset, height);
		}

		}

		return res;
	}

	@Override
	public Insets getInsets(Dimension size) {
		Insets res = null;
		switch (direction) {
		case SwingConstants.BOTTOM: {
			res = new Insets(getCornerRadius() + getArrowHeight(), getCornerRadius(), getCornerRadius(),
					getCornerRadius());
			break;
		}
		case SwingConstants.LEFT: {
			res = new Insets(getCornerRadius(), getCornerRadius(), getCornerRadius(),
					getArrowWidth() + getCornerRadius());
			break;
		}
		case SwingConstants.RIGHT: {
			res = new Insets(getCornerRadius(), getArrowWidth() + getCornerRadius(), getCornerRadius(),
					getCornerRadius());
			break;
		}
		case SwingConstants.TOP: {
			res = new Insets(getCornerRadius(), getCornerRadius(), getCornerRadius() + getArrowHeight(),
					getCornerRadius());
			break;
		}
		default:
			res = new Insets(getCornerRadius() + getArrowHeight(), getCornerRadius(), getCornerRadius(),
					getCornerRadius());
		}

		return res;
	}

	@Override
	public double getEdgeDistance(Point p, BalloonTip tip) {
		Dimension size = tip.getBalloonSize();
		int x = p.x;
		int y = p.y;
		int width = size.width;
		int height = size.height;
		// No case matches an unknown direction, so the result stays 0.
		double res = 0;
		switch (direction) {
		case SwingConstants.TOP: {
			int width1 = width;
			int height1 = (height - this.arrowHeight);
			int arrOffset = computeArrowCoordinate(width);
			int arrPointLeft = arrOffset - (this.arrowWidth / 2);
			int arrPointRight = arrOffset + (this.arrowWidth / 2);

			Rectangle r = new Rectangle(0, 0, width1, height1);
			// Example for TOP with height 60 and the defaults: height1 is 48, so y below 33 is
			// body, 33 to 47 is the band, and 48 or more is the arrow.
			if (y < height1 - getCornerRadius()) {
				res = RoundedRectangularShape.getDistance(p, r, getCornerRadius());
			} else if (y < height1) {
				if (x > arrPointLeft && x < arrPointRight) {
					res = arrowDistance(p, new Point(arrPointLeft, height1), new Point(arrPointRight, height1),
							new Point(arrOffset, height), getCornerRadius(), true);
				} else {
					res = RoundedRectangularShape.getDistance(p, r, getCornerRadius());
				}
			} else {
				res = arrowDistance(p, new Point(arrPointLeft, height1), new Point(arrPointRight, height1),
						new Point(arrOffset, height), getCornerRadius(), false);
			}
			break;
		}

		case SwingConstants.RIGHT: {
			int width1 = (width - this.arrowWidth);
			int height1 = height;
			// Mirrored so the arrow y matches the rotated RIGHT outline.
			int arrOffset = height - computeArrowCoordinate(height);
			int arrPointUp = arrOffset - (this.arrowHeight / 2);
			int arrPointDown = arrOffset + (this.arrowHeight / 2);

			int arrPointLeft = 0;
			Rectangle r = new Rectangle(0, 0, width1, height1);
			// Points are shifted left by the arrow depth plus 1, so a body rectangle placed at the
			// origin lines up with the body, which begins past the arrow.
			int xOffset = width - width1 + 1;
			if (x > width + getCornerRadius() - width1) {
				res = RoundedRectangularShape.getDistance(new Point(x - xOffset, y), r, getCornerRadius());
			} else if (x > width - width1) {
				if (y > arrPointUp && y < arrPointDown) {
					res = arrowDistance(p, new Point(arrPointLeft + xOffset, arrPointUp),
							new Point(arrPointLeft + xOffset, arrPointDown), new Point(arrPointLeft, arrOffset),
							getCornerRadius(), true);
				} else {
					res = RoundedRectangularShape.getDistance(new Point(x - xOffset, y), r, getCornerRadius());
				}
			} else {
				res = arrowDistance(p, new Point(arrPointLeft + xOffset, arrPointUp),
						new Point(arrPointLeft + xOffset, arrPointDown), new Point(arrPointLeft, arrOffset),
						getCornerRadius(), false);
			}
			break;
		}

		case SwingConstants.LEFT: {
			int width1 = width - this.arrowWidth;
			int height1 = height;
			int arrOffset = computeArrowCoordinate(height);
			int arrPointUp = arrOffset - (this.arrowHeight / 2);
			int arrPointDown = arrOffset + (this.arrowHeight / 2);

			int arrPointLeft = width1;
			int arrPointRight = width1 + this.arrowWidth;
			Rectangle r = new Rectangle(0, 0, width1, height1);
			if (x < width1 - getCornerRadius()) {
				res = RoundedRectangularShape.getDistance(p, r, getCornerRadius());
			} else if (x < width1) {
				if (y > arrPointUp && y < arrPointDown) {
					res = arrowDistance(p, new Point(arrPointLeft, arrPointUp), new Point(arrPointLeft, arrPointDown),
							new Point(arrPointRight, arrOffset), getCornerRadius(), true);
				} else {
					res = RoundedRectangularShape.getDistance(p, r, getCornerRadius());
				}
			} else {
				res = arrowDistance(p, new Point(arrPointLeft, arrPointUp), new Point(arrPointLeft, arrPointDown),
						new Point(arrPointRight, arrOffset), getCornerRadius(), false);
			}
			break;
		}

		case SwingConstants.BOTTOM: {
			int width1 = width;
			int height1 = (height - this.arrowHeight);
			// Mirrored so the arrow x matches the rotated BOTTOM outline.
			int arrOffset = width - computeArrowCoordinate(width);
			int arrPointLeft = arrOffset - (this.arrowWidth / 2);
			int arrPointRight = arrOffset + (this.arrowWidth / 2);

			Rectangle r = new Rectangle(0, 0, width1, height1);
			// Points are shifted up by the arrow depth plus 1, for the same reason as xOffset in
			// the RIGHT case.
			int dOffset = (height - height1) + 1;
			if (y > height + getCornerRadius() - height1) {
				res = RoundedRectangularShape.getDistance(new Point(x, y - dOffset), r, getCornerRadius());
			} else if (y > height - height1) {
				if (x > arrPointLeft && x < arrPointRight) {
					res = arrowDistance(p, new Point(arrPointLeft, dOffset), new Point(arrPointRight, dOffset),
							new Point(arrOffset, 0), getCornerRadius(), true);
				} else {
					res = RoundedRectangularShape.getDistance(new Point(x, y - dOffset), r, getCornerRadius());
				}
			} else {
				res = arrowDistance(p, new Point(arrPointLeft, dOffset), new Point(arrPointRight, dOffset),
						new Point(arrOffset, 0), getCornerRadius(), false);
			}
			break;
		}
		}

		return res;
	}

	// p1 and p2 are the base corners of the arrow, p3 is its tip.
	public static double arrowDistance(Point p, Point p1, Point p2, Point p3, int r, boolean outside) {
		int x = p.x;
		int y = p.y;
		// When the point may lie outside the triangle, any point not inside it counts as 0.
		if (!outside) {
			GeneralPath t = new GeneralPath();
			t.moveTo(p1.x, p1.y);
			t.lineTo(p2.x, p2.y);
			t.lineTo(p3.x, p3.y);
			t.closePath();
			if (!t.contains(x, y)) {
				return 0;
			}
		}
		Line2D.Double l1 = new Line2D.Double(p3.x, p3.y, p1.x, p1.y);
		Line2D.Double l2 = new Line2D.Double(p3.x, p3.y, p2.x, p2.y);
		// Measures only to the two sides running from the tip to the base corners; the base itself
		// is not measured.
		double leftDist = l1.ptSegDist(x, y);
		double rightDist = l2.ptSegDist(x, y);
		// The result is never positive and is capped at -r. A point near only one side gets minus
		// that distance, and a point near both gets -leftDist * rightDist / r. Example: r 15 with
		// distances 6 and 10 gives -4.0.
		if (leftDist >= r && rightDist >= r)
			return -r;
		if (leftDist < r && rightDist >= r)
			return -leftDist;
		if (leftDist >= r && rightDist < r)
			return -rightDist;

		return -leftDist * rightDist / r;
	}

	public int getCornerRadius() {
		return this.cornerRadius;
	}

	public void setCornerRadius(int radius) {
		this.cornerRadius = radius;
	}

	public double getArrowPosition() {
		return arrowPosition;
	}

	/**
	 * The value is not clamped, so a fraction outside 0 to 1 puts the arrow past the body's ends.
	 */
	public void setArrowPosition(double arrowPosition) {
		this.arrowPosition = arrowPosition;
	}

	public int getArrowOffset() {
		return arrowOffset;
	}

	public void setArrowOffset(int arrowOffset) {
		this.arrowOffset = arrowOffset;
	}

	/**
	 * Expects a SwingConstants side. For other values, outline, hot spot and insets use their
	 * default cases, and edge distance returns 0.
	 */
	public void setDirection(int balloonDirection) {
		this.direction = balloonDirection;

	}

	public int getDirection() {
		return direction;
	}

	public int getArrowHeight() {
		return arrowHeight;
	}

	public void setArrowHeight(int arrowHeight) {
		this.arrowHeight = arrowHeight;
	}

	public int getArrowWidth() {
		return arrowWidth;
	}

	public void setArrowWidth(int arrowWidth) {
		this.arrowWidth = arrowWidth;
	}
}
