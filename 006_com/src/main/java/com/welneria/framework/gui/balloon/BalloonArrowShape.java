/*
 * Builds the outline of a balloon tip: a rectangle with rounded corners plus a triangular arrow on
 * one side. It also reports where the arrow points, how far content must be inset, and how close a
 * point lies to the edge. The arrow's base and tip are placed by three ratios of the width, or of
 * the height for side arrows. Only the down and right outlines are drawn directly; up and left are
 * those outlines turned 180 degrees about the centre. For that reason getHotSpot and
 * getEdgeDistance mirror the ratios for directions 3 and 4.
 */
package com.welneria.framework.gui.balloon;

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

/**
 * Balloon shape with rounded corners and an arrow.
 */
public class BalloonArrowShape implements BalloonShape
{
    /**
     * Serves as the corner radius (through getInnerMargin), as the content inset on every side,
     * and as the width of the band along the arrow side that getEdgeDistance treats specially.
     */
    private int margin = 15;

    /**
     * arrowHeight applies to down and up arrows and arrowWidth to right and left ones; both are
     * pixels taken out of the balloon's size.
     */
    private int arrowHeight = 20;
    private int arrowWidth = 20;

    /**
     * Where the arrow base starts, as a fraction of the balloon's width (or height for side arrows).
     */
    private double startRatio = 0.5;

    /**
     * Distance of the arrow base's end from the far edge, as a fraction of the balloon's width (or height for side
     * arrows).
     */
    private double endRatio = 0.41;

    /**
     * Where the arrow tip points, as a fraction of the balloon's width (or height for side arrows).
     */
    private double tipRatio = 0.48;

    /**
     * The direction of the arrow: 1 = down, 2 = right, 3 = up, 4 = left.
     */
    private int direction = 1;

    /**
     * Any direction other than 2, 3 or 4 gets the downward outline.
     */
    public Shape createOutline(Dimension size, Dimension cornerSize)
    {
        int width = size.width;
        int height = size.height;

        int innerMargin = getInnerMargin();

        GeneralPath path;
        switch (direction)
        {
        case 2:
            path = createRightPath(size, innerMargin);
            break;
        case 3:
            path = createBottomPath(size, innerMargin);
            // Turning 180 degrees about the centre maps (x, y) to (width - x, height - y), so the
            // arrow ends up on top; with width 200 the tip at x 96 moves to x 104.
            path.transform(AffineTransform.getRotateInstance(Math.toRadians(180), width / 2, height / 2));
            break;
        case 4:
            path = createRightPath(size, innerMargin);
            path.transform(AffineTransform.getRotateInstance(Math.toRadians(180), width / 2, height / 2));
            break;
        default:
            path = createBottomPath(size, innerMargin);
            break;
        }
        return path;
    }

    /**
     * Lets subclasses use a corner radius that differs from margin; insets and edge distances
     * still use margin.
     */
    protected int getInnerMargin()
    {
        return getMargin();
    }

    /**
     * Traces the downward outline clockwise from the top-left: top edge, top-right corner, right
     * edge, bottom-right corner, then leftward along the bottom to the arrow, down to the tip,
     * back up, and on to the rounded left corners.
     */
    private GeneralPath createBottomPath(Dimension size, int innerMargin)
    {
        int width = size.width;
        int height = size.height;

        // Example with a 200 by 100 balloon and defaults: outlineHeight is 80, xStart 100, xEnd 82
        // and xTip 96, so the base runs from x 118 to x 100 at y 79 and the tip sits at (96, 99).
        // The base keeps this order only while startRatio plus endRatio stays below 1.
        int outlineHeight = height - arrowHeight;
        int xStart = (int) (width * getStartRatio());
        int xEnd = (int) (width * getEndRatio());
        int xTip = (int) (width * getTipRatio());
        // Every coordinate is pulled one pixel in from the edges, so the outline lies within the
        // size.width by size.height area.
        int outlineAdjust = 1;
        GeneralPath path = new GeneralPath();
        path.moveTo(innerMargin, outlineAdjust);
        path.lineTo(width - innerMargin - outlineAdjust, outlineAdjust);
        // Each corner is a cubic curve whose first control point equals its start and whose second
        // is the sharp corner, rounding the edge over innerMargin pixels.
        path.curveTo(width - innerMargin - outlineAdjust, outlineAdjust, width - outlineAdjust, outlineAdjust,
            width - outlineAdjust, innerMargin);
        path.lineTo(width - outlineAdjust, outlineHeight - innerMargin - outlineAdjust);
        path.curveTo(width - outlineAdjust, outlineHeight - innerMargin - outlineAdjust, width - outlineAdjust,
            outlineHeight - outlineAdjust, width - innerMargin - outlineAdjust, outlineHeight - outlineAdjust);
        path.lineTo(width - xEnd, outlineHeight - outlineAdjust);
        path.lineTo(xTip, height - outlineAdjust);
        path.lineTo(xStart, outlineHeight - outlineAdjust);
        path.lineTo(innerMargin, outlineHeight - outlineAdjust);
        path.curveTo(innerMargin, outlineHeight - outlineAdjust, outlineAdjust, outlineHeight - outlineAdjust,
            outlineAdjust, outlineHeight - innerMargin - outlineAdjust);
        path.lineTo(outlineAdjust, innerMargin - outlineAdjust);
        path.curveTo(outlineAdjust, innerMargin - outlineAdjust, outlineAdjust, outlineAdjust, innerMargin
            - outlineAdjust, outlineAdjust);
        path.closePath();
        return path;
    }

    /**
     * Same outline with the arrow on the right edge, met while going down that edge; yStart is
     * measured from the top and yEnd from the bottom.
     */
    private GeneralPath createRightPath(Dimension size, int innerMargin)
    {
        int width = size.width;
        int height = size.height;

        // Example with 200 by 100 and defaults: outlineWidth is 180, yStart 50, yEnd 41 and yTip
        // 48, so the edge at x 179 runs down to y 50, out to the tip at (199, 48), and back in at
        // y 59.
        int outlineWidth = width - arrowWidth;
        int yStart = (int) (height * getStartRatio());
        int yEnd = (int) (height * getEndRatio());
        int yTip = (int) (height * getTipRatio());
        int adjust = 1;
        GeneralPath path = new GeneralPath();
        path.moveTo(innerMargin, adjust);
        path.lineTo(outlineWidth - innerMargin - adjust, adjust);
        path.curveTo(outlineWidth - innerMargin - adjust, adjust, outlineWidth - adjust, adjust, outlineWidth - adjust,
            innerMargin);
        path.lineTo(outlineWidth - adjust, yStart);
        path.lineTo(width - adjust, yTip);
        path.lineTo(outlineWidth - adjust, height - yEnd);
        path.lineTo(outlineWidth - adjust, height - innerMargin);
        path.curveTo(outlineWidth - adjust, height - innerMargin, outlineWidth - adjust, height,
            outlineWidth - innerMargin, height - adjust);
        path.lineTo(innerMargin, height - adjust);
        path.curveTo(innerMargin, height - adjust, adjust, height - adjust, adjust, height - innerMargin - adjust);
        path.lineTo(adjust, innerMargin - adjust);
        path.curveTo(adjust, innerMargin - adjust, adjust, adjust, innerMargin - adjust, adjust);
        path.closePath();
        return path;
    }

    /**
     * Get the desired position so the hotspot (tip of the balloon/arrowhead) points to.
     */
    public Point getHotSpot(Dimension size)
    {
        // Directions 3 and 4 use 1 - tipRatio because their outlines are the turned down and right
        // ones. With 200 by 100 and defaults, direction 1 gives (96, 100) and direction 3 gives
        // (104, 0), each one pixel beyond the drawn tip.
        Point hotspot;

        int width = size.width;
        int height = size.height;

        switch (direction)
        {
        case 1:
        {
            int x = (int) (width * getTipRatio());
            hotspot = new Point(x, height);
            break;
        }
        case 2:
        {
            int y = (int) (height * getTipRatio());
            hotspot = new Point(width, y);
            break;
        }
        case 3:
        {
            int x = (int) (width * (1.0 - getTipRatio()));
            hotspot = new Point(x, 0);
            break;
        }
        case 4:
        {
            int y = (int) (height * (1.0 - getTipRatio()));
            hotspot = new Point(0, y);
            break;
        }
        default:
        {
            int x = (int) (width * getTipRatio());
            hotspot = new Point(x, height);
            break;
        }
        }
        return hotspot;
    }

    public Insets getInsets(Dimension size)
    {
        Insets insets;

        // Adds the arrow's extent to margin on the arrow side only, keeping content off the arrow;
        // with defaults that side gets 35 and the others 15. The variable top holds this value
        // whichever side it goes on.
        int top = arrowHeight + getMargin();
        int left = arrowWidth + getMargin();

        switch (direction)
        {
        case 1:
            insets = new Insets(getMargin(), getMargin(), top, getMargin());
            break;
        case 2:
            insets = new Insets(getMargin(), getMargin(), getMargin(), left);
            break;
        case 3:
            insets = new Insets(top, getMargin(), getMargin(), getMargin());
            break;
        case 4:
            insets = new Insets(getMargin(), left, getMargin(), getMargin());
            break;
        default:
            insets = new Insets(top, getMargin(), getMargin(), getMargin());
        }
        return insets;
    }

    /**
     * Splits the balloon into the body, a band margin pixels wide along the arrow side, and the
     * arrow area. The body goes to RoundedRectangularShape and the arrow to getPointerDistance,
     * both measured against bounds starting at (0, 0). Any direction other than 1 to 4 returns
     * 0.0.
     */
    public double getEdgeDistance(final Point p, final BalloonTip balloonTip)
    {
        double distance = 0.0;
        Dimension size = balloonTip.getBalloonSize();
        int x = p.x;
        int y = p.y;
        int width = size.width;
        int height = size.height;

        switch (direction)
        {
        case 1:
        {
            int outlineHeight = height - arrowHeight;
            int xStart = (int) (width * getStartRatio());
            int xEnd = (int) (width * getEndRatio());
            int xTip = (int) (width * getTipRatio());
            Rectangle bounds = new Rectangle(0, 0, width, outlineHeight);

            // Example with 200 by 100 and defaults: y below 65 is body; y from 65 to 79 counts as
            // arrow only for x strictly between 100 and 118, skipping the triangle test; y of 80
            // or more tests the triangle with base (100, 80) to (118, 80) and tip (96, 100).
            if (y < outlineHeight - getMargin())
            {
                distance = RoundedRectangularShape.getDistance(p, bounds, getMargin());
            }
            else if (y < outlineHeight)
            {
                if (x > xStart && x < width - xEnd)
                {
                    distance = getPointerDistance(p, new Point(xStart, outlineHeight), new Point(width - xEnd,
                        outlineHeight), new Point(xTip, height), getMargin(), true);
                }
                else
                {
                    distance = RoundedRectangularShape.getDistance(p, bounds, getMargin());
                }
            }
            else
            {
                distance = getPointerDistance(p, new Point(xStart, outlineHeight), new Point(width - xEnd,
                    outlineHeight), new Point(xTip, height), getMargin(), false);
            }
            break;
        }
        case 2:
        {
            int outlineWidth = width - arrowWidth;
            int yStart = (int) (height * getStartRatio());
            int yEnd = (int) (height * getEndRatio());
            int yTip = (int) (height * getTipRatio());
            Rectangle bounds = new Rectangle(0, 0, outlineWidth, height);
            // Same three bands as direction 1, laid along the right edge and tested on x instead
            // of y.
            if (x < outlineWidth - getMargin())
            {
                distance = RoundedRectangularShape.getDistance(p, bounds, getMargin());
            }
            else if (x < outlineWidth)
            {
                if (y > yStart && y < height - yEnd)
                {
                    distance = getPointerDistance(p, new Point(outlineWidth, yStart), new Point(outlineWidth, height
                        - yEnd), new Point(width, yTip), getMargin(), true);
                }
                else
                {
                    distance = RoundedRectangularShape.getDistance(p, bounds, getMargin());
                }
            }
            else
            {
                distance = getPointerDistance(p, new Point(outlineWidth, yStart), new Point(outlineWidth, height
                    - yEnd), new Point(width, yTip), getMargin(), false);
            }

            break;
        }
        case 3:
        {
            // endRatio now places the left base point and startRatio the right one, and the tip is
            // counted from the right; with 200 by 100 and defaults the base runs from x 82 to x
            // 100 and the tip is at (104, 0).
            int outlineHeight = height - arrowHeight;
            int xStart = (int) (width * getEndRatio());
            int xEnd = (int) (width * getStartRatio());
            int xTip = width - (int) (width * getTipRatio());

            // the equivalent mirror of its descending function
            Rectangle bounds = new Rectangle(0, 0, width, outlineHeight);
            // The body starts arrowOffset pixels down, 21 with defaults, matching the turned
            // outline's base, so body tests move the point up by that much.
            int arrowOffset = height - outlineHeight + 1;

            // With defaults, y above 35 is body, y from 21 to 35 is the band, and y of 20 or less
            // is the arrow.
            if (y > height + getMargin() - outlineHeight)
            {
                // shift origin
                distance = RoundedRectangularShape.getDistance(new Point(x, y - arrowOffset), bounds, getMargin());
            }
            else if (y > height - outlineHeight)
            {
                if (x > xStart && x < width - xEnd)
                {
                    distance = getPointerDistance(p, new Point(xStart, arrowOffset),
                        new Point(width - xEnd, arrowOffset), new Point(xTip, 0), getMargin(), true);
                }
                else
                {
                    // shift origin
                    distance = RoundedRectangularShape.getDistance(new Point(x, y - arrowOffset), bounds, getMargin());
                }
            }
            else
            {
                distance = getPointerDistance(p, new Point(xStart, arrowOffset), new Point(width - xEnd, arrowOffset),
                    new Point(xTip, 0), getMargin(), false);
            }
            break;
        }
        case 4:
        {
            // Mirror of direction 2 on the left edge, with the same swap of start and end ratios,
            // the tip counted from the bottom, and the body shifted right by arrowOffset.
            int outlineWidth = width - arrowWidth;
            int yStart = (int) (height * getEndRatio());
            int yEnd = (int) (height * getStartRatio());
            int yTip = height - (int) (height * getTipRatio());

            int arrowOffset = width - outlineWidth + 1;
            Rectangle bounds = new Rectangle(0, 0, outlineWidth, height);
            if (x > width + getMargin() - outlineWidth)
            {
                // shift origin
                distance = RoundedRectangularShape.getDistance(new Point(x - arrowOffset, y), bounds, getMargin());
            }
            else if (x > width - outlineWidth)
            {
                if (y > yStart && y < height - yEnd)
                {
                    distance = getPointerDistance(p, new Point(arrowOffset, yStart), new Point(arrowOffset, height
                        - yEnd), new Point(0, yTip), getMargin(), true);
                }
                else
                {
                    // shift origin
                    distance = RoundedRectangularShape.getDistance(new Point(x - arrowOffset, y), bounds, getMargin());
                }
            }
            else
            {
                distance = getPointerDistance(p, new Point(arrowOffset, yStart), new Point(arrowOffset, height - yEnd),
                    new Point(0, yTip), getMargin(), false);
            }

            break;
        }
        }
        return distance;
    }

    /**
     * Get the distance from a point to the edges of the pointer. A negative number means the point is on the pointer,
     * 0 means it is not.
     * 
     * @param p
     *            the point
     * @param left
     *            the left base point of the pointer
     * @param right
     *            the right base point of the pointer
     * @param top
     *            the top point of the pointer
     * @param maxDistance
     *            the effective distance of the pointer
     * @param insideBody
     *            if true, the point is not tested for lying inside the pointer
     * @return if less than 0, the point is on the pointer.
     */
    public static double getPointerDistance(Point p, Point left, Point right, Point top, int maxDistance,
        boolean insideBody)
    {
        // The result stays between -maxDistance and 0: it is 0 off the pointer and grows more
        // negative the farther the point lies from the slanted sides.
        int x = p.x;
        int y = p.y;
        double distance = 0.0;
        if (!insideBody)
        {
            GeneralPath path = new GeneralPath();
            path.moveTo(right.x, right.y);
            path.lineTo(top.x, top.y);
            path.lineTo(left.x, left.y);
            path.closePath();

            // Points outside the triangle give 0 without any measuring.
            if (!path.contains(x, y))
            {
                return 0.0;
            }
        }

        // Only the two sides running from the tip are measured; the base, which meets the body, is
        // not.
        Line2D left_line = new Line2D.Double(top.x, top.y, left.x, left.y);
        Line2D right_line = new Line2D.Double(top.x, top.y, right.x, right.y);
        double distanceToLeftLine = left_line.ptSegDist(x, y);
        double distanceToRightLine = right_line.ptSegDist(x, y);
        // Example with maxDistance 15: distances 20 and 25 give -15, 5 and 20 give -5, and 5 and
        // 10 give -50 / 15, about -3.33. The product equals the one-sided value once either
        // distance reaches 15, so the cases join smoothly, and the tip itself gives 0.
        if (distanceToLeftLine >= maxDistance && distanceToRightLine >= maxDistance)
        {
            distance = -maxDistance;
        }
        else if (distanceToLeftLine < maxDistance && distanceToRightLine >= maxDistance)
        {
            distance = -distanceToLeftLine;
        }
        else if (distanceToLeftLine >= maxDistance && distanceToRightLine < maxDistance)
        {
            distance = -distanceToRightLine;
        }
        else
        {
            distance = -distanceToLeftLine * distanceToRightLine / maxDistance;
        }
        return distance;

    }

    public int getMargin()
    {
        return margin;
    }

    public void setMargin(int margin)
    {
        this.margin = margin;
    }

    public double getStartRatio()
    {
        return startRatio;
    }

    public void setStartRatio(double startRatio)
    {
        this.startRatio = startRatio;
    }

    public double getEndRatio()
    {
        return endRatio;
    }

    public void setEndRatio(double endRatio)
    {
        this.endRatio = endRatio;
    }

    public double getTipRatio()
    {
        return tipRatio;
    }

    public void setTipRatio(double tipRatio)
    {
        this.tipRatio = tipRatio;
    }

    /**
     * Stores the arrow direction.
     * 
     * @param newDirection
     *            the arrow direction (1 = down, 2 = right, 3 = up, 4 = left)
     */
    public void setDirection(int newDirection)
    {
        direction = newDirection;
    }

    /**
     * Gets the arrow direction.
     * 
     * @return the arrow direction (1 = down, 2 = right, 3 = up, 4 = left)
     */
    public int getDirection()
    {
        return direction;
    }

    public int getArrowHeight()
    {
        return arrowHeight;
    }

    public void setArrowHeight(int arrowHeight)
    {
        this.arrowHeight = arrowHeight;
    }

    public int getArrowWidth()
    {
        return arrowWidth;
    }

    public void setArrowWidth(int arrowWidth)
    {
        this.arrowWidth = arrowWidth;
    }
}
