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

/**
 * An arrow balloon shape for balloon tooltips
 */
public class ArrowBalloonShape implements BalloonShape {
    private int cornerRadius = 15;
    private int arrowLength = 12;
    private int arrowWidth = 12;
    /**
     * For example, 0.5 with offset 0 on a 100px-wide bottom side puts the tip at x=50.
     */
    private double pointerPosition = 0.5; // Proportional position along the pointer side, 0.5=middle
    private int pointerOffset = 0;          // In pixels
    /**
     * Any other value is treated like bottom for outline and hotspot, but gives top insets and
     * zero edge distance.
     */
    private int pointerSide = 1;            // 1=bottom, 2=right, 3=top, 4=left
    
    @Override
    public Shape createOutline(Dimension dim1, Dimension dim2) {
        int w = dim1.width;
        int h = dim1.height;
        GeneralPath s;
        switch (pointerSide) {
        case 1: // bottom
            s = buildOutlineVertical(dim1, getCurveRadius());
            break;
        case 3: // top
            s = buildOutlineVertical(dim1, getCurveRadius());
            // Top reuses the bottom outline rotated 180 degrees. Rotation mirrors the pointer,
            // hence the reversed position and offset in getHotSpot.
            s.transform(AffineTransform.getRotateInstance(Math.toRadians(180), w/2, h/2));
            break;
        case 2: // right
            s = buildOutlineHorizontal(dim1, getCurveRadius());
            break;
        case 4: // left
            s = buildOutlineHorizontal(dim1, getCurveRadius());
            s.transform(AffineTransform.getRotateInstance(Math.toRadians(180), w/2, h/2));
            break;
        default:
            s = buildOutlineVertical(dim1, getCurveRadius());
            break;
        }
        return s;
    }

    /**
     * Returns the radius of the outline's curved corners
     */
    protected int getCurveRadius() {
        return 3;
    }
    
    private GeneralPath buildOutlineVertical(Dimension dim, int radius) {
        int w = dim.width;
        int h = dim.height;
        // The arrow takes the bottom arrowLength pixels. The body is h - arrowLength tall, with a
        // 1px margin so the stroke is not clipped.
        int baseLine = h - arrowLength;
        int pointerPos = pointerCoordinate(w);
        int arrowLeft = pointerPos - arrowWidth/2;
        int arrowRight = pointerPos + arrowWidth/2;
        int start = 1;
        
        GeneralPath s = new GeneralPath();
        s.moveTo(radius, start);
        s.lineTo(w - radius - start, start);
        s.curveTo(w - radius - start, start, w - start, start, w - start, radius);
        s.lineTo(w - start, baseLine - radius - start);
        s.curveTo(w - start, baseLine - radius - start, w - start, baseLine - start, w - radius - start, baseLine - start);
        s.lineTo(arrowRight, baseLine - start);
        s.lineTo(pointerPos, h - start);
        s.lineTo(arrowLeft, baseLine - start);
        s.lineTo(radius, baseLine - start);
        s.curveTo(radius, baseLine - start, start, baseLine - start, start, baseLine - radius - start);
        s.lineTo(start, radius - start);
        s.curveTo(start, radius - start, start, start, radius - start, start);
        
        s.closePath();

        return s;
    }

    private int pointerCoordinate(int dimLen) {
        return computePointer(dimLen, false);
    }
    
    private int computePointer(int len, boolean reverse) {
        double pos = 0;
        int offset = 0;
        if (reverse) {
            pos = 1.0 - getPointerPosition();
            offset = -getPointerOffset();
        } else {
            pos = getPointerPosition();
            offset = getPointerOffset();
        }
        // Truncates after scaling. For example, len 101 at 0.5 gives 50, plus the offset.
        return (int) (len * pos) + offset;
    }

    private GeneralPath buildOutlineHorizontal(Dimension dim, int radius) {
        int w = dim.width;
        int h = dim.height;
        // For side pointers arrowWidth is the protrusion and arrowLength the span, the reverse of
        // vertical, and the margin is 2px.
        int baseLine = w - arrowWidth;
        int pointerPos = pointerCoordinate(h);
        int arrowLeft = pointerPos - arrowLength/2;
        int arrowRight = pointerPos + arrowLength/2;
        int start = 2;
        
        GeneralPath s = new GeneralPath();
        s.moveTo(radius + start, start);
        s.lineTo(baseLine - radius - start, start);
        s.curveTo(baseLine - radius - start, start, baseLine - start, start, baseLine - start, radius + start);
        s.lineTo(baseLine - start, arrowLeft);
        s.lineTo(w - start, pointerPos);
        s.lineTo(baseLine - start, arrowRight);
        s.lineTo(baseLine - start, h - radius - start);
        s.curveTo(baseLine - start, h - radius - start, baseLine - start, h - start, baseLine - radius - start, h - start);
        s.lineTo(radius, h - start);
        s.curveTo(radius, h - start, start, h - start, start, h - radius - start);
        s.lineTo(start, radius + start);
        s.curveTo(start, radius + start, start, start, radius + start, start);
        
        s.closePath();

        return s;
    }
    
    @Override
    public Point getHotSpot(Dimension dim1) {
        int w = dim1.width;
        int h = dim1.height;
        Point result = null;
        switch (pointerSide) {
        case 1: { // bottom
            int d = pointerCoordinate(w);
            result = new Point(d, h);
            break;
        }
        case 3: { // top
            int d = computePointer(w, true);
            result = new Point(d, 0);
            break;
        }
        case 2: { // right
            int d = pointerCoordinate(h);
            result = new Point(w, d);
            break;
        }
        case 4: { // left
            int d = computePointer(h, true);
            result = new Point(0, d);
            break;
        }
        default: {
            int d = pointerCoordinate(w);
            result = new Point(d, h);
        }
        }
        return result;
    }

    @Override
    public Insets getInsets(Dimension dim) {
        // The pointer side gets the arrow's depth plus the corner radius so content stays clear of
        // the arrow. The others get only the radius.
        int top = arrowLength + getCornerRadius();
        int sides = arrowWidth + getCornerRadius();
        Insets insets = null;
        switch (pointerSide) {
        case 1: // bottom
            insets = new Insets(getCornerRadius(), getCornerRadius(), top, getCornerRadius());
            break;
        case 3: // top
            insets = new Insets(top, getCornerRadius(), getCornerRadius(), getCornerRadius());
            break;
        case 2: // right
            insets = new Insets(getCornerRadius(), getCornerRadius(), getCornerRadius(), sides);
            break;
        case 4: // left
            insets = new Insets(getCornerRadius(), sides, getCornerRadius(), getCornerRadius());
            break;
        default:
            insets = new Insets(top, getCornerRadius(), getCornerRadius(), getCornerRadius());
        }
        return insets;

    }
    
    /**
     * Returns the signed distance from the specified point to the edge of the 
     * balloon shape. Negative values are for points inside the balloon and
     * the value 0 is for points on or outside the arrow's edge.
     */
    @Override
    public double getEdgeDistance(Point point, BalloonTip tip) {
        Dimension size = tip.getBalloonSize();
        int x = point.x;
        int y = point.y;
        int w = size.width;
        int h = size.height;
        double result = 0;
        
        switch (pointerSide) {
        case 1: { // bottom
            int baseLine = h - arrowLength;
            int pointerPos = pointerCoordinate(w);
            int arrowLeft = pointerPos - arrowWidth/2;
            int arrowRight = pointerPos + arrowWidth/2;
            Rectangle s = new Rectangle(0, 0, w, baseLine);
            if (y < baseLine - getCornerRadius()) {
                // Above the baseline, entirely in the rectangle section
                result = RoundedRectangularShape.getDistance(point, s, getCornerRadius());
            } else if (y < baseLine) {
                // Near the baseline
                if ((x > arrowLeft) && (x < arrowRight)) {
                    // Within the arrow's span
                    result = signedEdgeDistance(point, new Point(arrowLeft, baseLine), new Point(arrowRight, baseLine), new Point(pointerPos, h), getCornerRadius(), true);
                } else {
                    // Outside the arrow's span, pretend the arrow doesn't exist
                    result = RoundedRectangularShape.getDistance(point, s, getCornerRadius()); 
                }
            } else {
                // Below the baseline, in the arrow section
                result = signedEdgeDistance(point, new Point(arrowLeft, baseLine), new Point(arrowRight, baseLine), new Point(pointerPos, h), getCornerRadius(), false);
            } 
            break;
        }
        case 3: { // top
            // Reflect down
            int baseLine = h - arrowLength;
            // Mirrors the pointer to match the 180-degree rotation. For example, w 100 at 0.3
            // gives 70.
            int pointerPos = w - pointerCoordinate(w);
            int arrowLeft = pointerPos - arrowWidth/2;
            int arrowRight = pointerPos + arrowWidth/2;
            Rectangle s = new Rectangle(0, 0, w, baseLine);

            // Shifts points down past the arrow, so the body rectangle starts at y=0 again. The +1
            // matches the outline's 1px margin.
            int offset = h - baseLine + 1;
            
            if (y > (h + getCornerRadius() - baseLine)) {
                // Below the arrow base, entirely in the rectangle section
                result = RoundedRectangularShape.getDistance(new Point(x, y - offset), s, getCornerRadius());
            } else if (y > h - baseLine) {
                // Near the arrow base
                if ((x > arrowLeft) && (x < arrowRight)) {
                    // Within the arrow's span
                    result = signedEdgeDistance(point, new Point(arrowLeft, offset), new Point(arrowRight, offset), new Point(pointerPos, 0), getCornerRadius(), true);
                } else {
                    // Outside the arrow's span, pretend the arrow doesn't exist
                    result = RoundedRectangularShape.getDistance(new Point(x, y - offset), s, getCornerRadius()); 
                }
            } else {
                // Above the arrow base, in the arrow section
                result = signedEdgeDistance(point, new Point(arrowLeft, offset), new Point(arrowRight, offset), new Point(pointerPos, 0), getCornerRadius(), false);
            } 
            break;
        }
        case 2: { // right
            int baseLine = w - arrowWidth;
            int pointerPos = pointerCoordinate(h);
            int arrowUp = pointerPos - arrowLength/2;
            int arrowDown = pointerPos + arrowLength/2;
            Rectangle s = new Rectangle(0, 0, baseLine, h);
            
            if (x < baseLine - getCornerRadius()) {
                // Left of the baseline, entirely in the rectangle section
                result = RoundedRectangularShape.getDistance(point, s, getCornerRadius());
            } else if (x < baseLine) {
                // Near the baseline
                if ((y > arrowUp) && (y < arrowDown)) {
                    // Within the arrow's span
                    result = signedEdgeDistance(point, new Point(baseLine, arrowUp), new Point(baseLine, arrowDown), new Point(w, pointerPos), getCornerRadius(), true);
                } else {
                    // Outside the arrow's span, pretend the arrow doesn't exist
                    result = RoundedRectangularShape.getDistance(point, s, getCornerRadius()); 
                }
            } else {
                // Right of the baseline, in the arrow section
                result = signedEdgeDistance(point, new Point(baseLine, arrowUp), new Point(baseLine, arrowDown), new Point(w, pointerPos), getCornerRadius(), false);
            } 
            break;
        }
        case 4: { // left
            // Reflect right
            int baseLine = w - arrowWidth;
            int pointerPos = h - pointerCoordinate(h);
            int arrowUp = pointerPos - arrowLength/2;
            int arrowDown = pointerPos + arrowLength/2;
            
            int offset = w - baseLine + 1;
            
            Rectangle s = new Rectangle(0, 0, baseLine, h);
            
            if (x > (w + getCornerRadius() - baseLine)) {
                // Right of the baseline, entirely in the rectangle section
                result = RoundedRectangularShape.getDistance(new Point(x - offset, y), s, getCornerRadius());
            } else if (x > w - baseLine) {
                // Near the baseline
                if ((y > arrowUp) && (y < arrowDown)) {
                    // Within the arrow's span
                    result = signedEdgeDistance(point, new Point(offset, arrowUp), new Point(offset, arrowDown), new Point(0, pointerPos), getCornerRadius(), true);
                } else {
                    // Outside the arrow's span, pretend the arrow doesn't exist
                    result = RoundedRectangularShape.getDistance(new Point(x - offset, y), s, getCornerRadius()); 
                }
            } else {
                // Left of the baseline, in the arrow section
                result = signedEdgeDistance(point, new Point(offset, arrowUp), new Point(offset, arrowDown), new Point(0, pointerPos), getCornerRadius(), false);
            } 
            break;
        }
        }
        return result;
    }
    
    /**
     * Computes the signed distance for an arrow section, needs to take into account the radius of the arrows corners
     */
    public static double signedEdgeDistance(Point pt, Point left, Point right, Point pointer, int radius, boolean rectSide) {
        int x = pt.x;
        int y = pt.y;
        
        if (!rectSide) {// Outside the arrow triangle, just return 0 distance
            GeneralPath gp = new GeneralPath();
            gp.moveTo(right.x, right.y);
            gp.lineTo(pointer.x, pointer.y);
            gp.lineTo(left.x, left.y);
            gp.closePath();
            if (!gp.contains(x, y)) {
                return 0;
            }
        }
        
        Line2D.Double l1 = new Line2D.Double(pointer.x, pointer.y, left.x, left.y);
        Line2D.Double l2 = new Line2D.Double(pointer.x, pointer.y, right.x, right.y);
        double distToL1 = l1.ptSegDist(x, y);
        double distToL2 = l2.ptSegDist(x, y);
        double result = 0;
        if ((distToL1 >= radius) && (distToL2 >= radius)) {// Not near either edge
            result = -radius;// Point is "inside" arrow
        } else if ((distToL1 < radius) && (distToL2 >= radius)) {// Distance just to L1
            result = -distToL1;
        } else if ((distToL1 >= radius) && (distToL2 < radius)) {// Distance just to L2
            result = -distToL2;
        } else { // Near both, compute really loosely
            // For example, distances 3 and 4 with radius 15 give -0.8, a rough estimate that stays
            // near zero at the point.
            result = - (distToL1 * distToL2) / radius;
        }
        return result;
    }

    /**
     * The corner radius to use (in pixels)
     */
    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
    
    /**
     * Proportional pointer position along the pointer side, 0.5=middle.
     */
    public double getPointerPosition() {
        return pointerPosition;
    }
    
    /**
     * Not clamped. Values outside 0 to 1, or a large offset, put the arrow past the balloon's
     * corners.
     */
    public void setPointerPosition(double pointerPosition) {
        this.pointerPosition = pointerPosition;
    }
    
    /**
     * Returns the pointer offset in pixels, added to the proportional
     * pointer position
     */
    public int getPointerOffset() {
        return pointerOffset;
    }
    
    public void setPointerOffset(int pointerOffset) {
        this.pointerOffset = pointerOffset;
    }
    
    /**
     * Sets the side of the pointer: 1=bottom, 2=right, 3=top, 4=left
     */
    public void setPointerSide(int side) {
        this.pointerSide = side;
    }
    
    public int getPointerSide() {
        return pointerSide;
    }

    /**
     * Length of arrow in pixels
     */
    public int getArrowLength() {
        return arrowLength;
    }

    public void setArrowLength(int arrowLength) {
        this.arrowLength = arrowLength;
    }

    /**
     * Width of arrow in pixels
     */
    public int getArrowWidth() {
        return arrowWidth;
    }

    public void setArrowWidth(int arrowWidth) {
        this.arrowWidth = arrowWidth;
    }
    
    
}
