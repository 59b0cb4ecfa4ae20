/*
 * Draws a shape with optional fill and outline and keeps integer bounds for repainting. Bounds are
 * recomputed when the shape or stroke is set; the constructors set the shape before the stroke, so
 * bounds start from the shape and are then adjusted for the stroke. paint() leaves the graphics
 * context as it found it.
 */
package com.welneria.obf.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * StyledShape combines a Shape with a fill color, a Paint, an outline color and an optional stroke.
 */
public class StyledShape implements Drawable {
    private Shape shape;
    private Color fillColor;
    private Color drawColor;
    private Stroke stroke;
    private Paint paint;
    private Rectangle bounds;

    public StyledShape(Shape shape, Color fillColor) {
        this(shape, fillColor, null );
    }

    public StyledShape(Shape shape, Color fillColor, Color drawColor) {
        this(shape, fillColor, null, drawColor, null );
    }

    public StyledShape(Shape shape, Color fillColor, Paint paint, Color drawColor, Stroke stroke) {
        setShape(shape);
        setFillColor(fillColor);
        setPaint(paint);
        setDrawColor(drawColor);
        setStroke(stroke);
    }

    public Rectangle getBounds2() {
        return bounds;
    }

    /**
     * Paint, color and stroke are saved here and restored in finally, so the context comes back
     * even if fill or draw throws.
     */
    public void paint(Graphics2D g) {
        Paint p = g.getPaint();
        Color c = g.getColor();
        Stroke s = g.getStroke();

        try {
            // A null fill color skips filling and a null draw color skips the outline; a null
            // stroke leaves the current stroke in use.
            if ( fillColor != null )  {
                if ( paint != p )
                g.setPaint(paint);
                if ( fillColor != c )
                g.setColor( fillColor );
                g.fill(shape);
            }
            if ( drawColor != null )  {
                g.setColor( drawColor );
                if ( stroke != s && stroke != null )
                g.setStroke( stroke );
                g.draw(shape);
            }
        }
        finally {
            g.setPaint(p);
            g.setColor(c);
            g.setStroke(s);
        }
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        // The shape must be non-null; bounds are taken first so updateBounds has a rectangle to
        // widen.
        bounds = shape.getBounds();
        this.shape = shape;
        updateBounds();
    }

    public void updateBounds() {
        // A BasicStroke widens the current bounds by the line width rounded up on every side:
        // width 2.3 gives 3, turning (10,10,20,20) into (7,7,26,26). Other strokes use the stroked
        // outline's bounds, and no stroke the shape's.
        if ( stroke instanceof BasicStroke ) {
            int w = (int)Math.ceil(((BasicStroke)stroke).getLineWidth());
            bounds.x -= w;
            bounds.y -= w;
            bounds.width += 2*w;
            bounds.height += 2*w;
        }
        else if ( stroke != null )
          bounds = stroke.createStrokedShape(shape).getBounds();
        else
        bounds = shape.getBounds();
    }

    /**
     * @return fill color or null if not filled
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * @param fillColor may be null
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @return outline draw color or null if not outlined
     */
    public Color getDrawColor() {
        return drawColor;
    }

    /**
     * @param drawColor may be null
     */
    public void setDrawColor(Color drawColor) {
        this.drawColor = drawColor;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke stroke) {
        Stroke old = this.stroke;
        this.stroke = stroke;
        updateBounds();
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }
}
