/*
 * Paints a node as one of eleven shape types and tests points against the same shape. buildShape
 * fits the shape chosen by shapeType to the realizer's bounds. paintShape fills that shape and
 * then draws its outline, while containsPoint and getShape rebuild it on demand, so painting and
 * hit testing share one geometry. getLineColor can darken its color by a nesting depth taken from
 * an EdgeReconnector, and the plain rectangle type draws a one-pixel bevel in place of a stroked
 * outline.
 */
package com.welneria.obf.diagram;

import com.welneria.obf.B.I.layout.EdgeReconnector;
import com.welneria.obf.graph.model.Node2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

public class ShapeRenderer extends EdgePainter implements GenericNode.PointTester {

    public static final byte SHAPE_RECTANGLE = 0;
    public static final byte SHAPE_ROUNDED_RECTANGLE = 1;
    public static final byte SHAPE_ELLIPSE = 2;
    public static final byte SHAPE_PARALLELOGRAM = 3;
    public static final byte SHAPE_HEXAGON = 4;
    public static final byte SHAPE_TRIANGLE = 5;
    public static final byte SHAPE_PLAIN_RECTANGLE = 6;
    public static final byte SHAPE_OCTAGON = 7;
    public static final byte SHAPE_DIAMOND = 8;
    public static final byte SHAPE_TRAPEZOID_UP = 9;
    public static final byte SHAPE_TRAPEZOID_DOWN = 10;

    /**
     * Holds one of the SHAPE_ constants; unknown values draw as a rectangle.
     */
    private byte shapeType;
    /**
     * Turns on depth-based darkening in getLineColor.
     */
    private boolean shadeEnabled = true;

    public ShapeRenderer() {
        this(SHAPE_RECTANGLE);
    }

    public ShapeRenderer(byte type) {
        shapeType = type;
    }

    protected void paintShape(NodeRealizer realizer, Graphics2D g, boolean focused) {
        Shape shape = buildShape(realizer);
        fillShape(realizer, g, shape);
        drawOutline(realizer, g, shape);
    }

    /**
     * A null realizer yields a shape in a 1x1 box at the origin, for example a unit square for
     * SHAPE_RECTANGLE.
     */
    private Shape buildShape(NodeRealizer realizer) {
        boolean debug = NodeRealizer.debug;
        double x, y, w, h;

        if (realizer != null) {
            x = realizer.getX();
            y = realizer.getY();
            w = realizer.getWidth();
            h = realizer.getHeight();
            if (!debug) {
                return chooseShape(x, y, w, h);
            }
        }
        x = 0.0;
        y = 0.0;
        w = 1.0;
        h = 1.0;

        return chooseShape(x, y, w, h);
    }

    /**
     * Every shape fills the box (x, y, w, h); the fractions used below set how far the slanted and
     * cut corners reach inward.
     */
    private Shape chooseShape(double x, double y, double w, double h) {
        GeneralPath path;
        switch (shapeType) {
        case SHAPE_RECTANGLE:
        case SHAPE_PLAIN_RECTANGLE:
            return new Rectangle2D.Double(x, y, w, h);
        case SHAPE_ROUNDED_RECTANGLE:
            // Corner arcs are 8 units wide and high, whatever the node size.
            return new RoundRectangle2D.Double(x, y, w, h, 8.0, 8.0);
        case SHAPE_ELLIPSE:
            return new Ellipse2D.Double(x, y, w, h);
        case SHAPE_PARALLELOGRAM:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            // The top edge starts 10% of the width in and the bottom edge ends 10% short, which
            // gives the slant; for w=100 that is 10 units.
            path.moveTo((float) (x + w * 0.1), (float) y);
            path.lineTo((float) (x + w), (float) y);
            path.lineTo((float) (x + w * 0.9), (float) (y + h));
            path.lineTo((float) x, (float) (y + h));
            path.closePath();
            return path;
        case SHAPE_HEXAGON:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            // The side points sit at mid-height, and the top and bottom edges run from 10% to 90%
            // of the width.
            path.moveTo((float) x, (float) (y + h / 2.0));
            path.lineTo((float) (x + w * 0.1), (float) y);
            path.lineTo((float) (x + w * 0.9), (float) y);
            path.lineTo((float) (x + w), (float) (y + h / 2.0));
            path.lineTo((float) (x + w * 0.9), (float) (y + h));
            path.lineTo((float) (x + w * 0.1), (float) (y + h));
            path.closePath();
            return path;
        case SHAPE_TRIANGLE:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            path.moveTo((float) (x + w / 2.0), (float) y);
            path.lineTo((float) (x + w), (float) (y + h));
            path.lineTo((float) x, (float) (y + h));
            path.closePath();
            return path;
        case SHAPE_OCTAGON: {
            // Cutting w/(2+√2) from each corner makes all eight edges equal when w equals h. For
            // w=100 the cut is about 29.29, the straight edges are 41.42 long and each diagonal is
            // 29.29·√2 ≈ 41.42.
            double root2 = Math.sqrt(2.0);
            double cut = w / (2.0 + root2);
            double cutY = h / (2.0 + root2);
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            path.moveTo((float) x, (float) (y + cutY));
            path.lineTo((float) (x + cut), (float) y);
            path.lineTo((float) (x + w - cut), (float) y);
            path.lineTo((float) (x + w), (float) (y + cutY));
            path.lineTo((float) (x + w), (float) (y + h - cutY));
            path.lineTo((float) (x + w - cut), (float) (y + h));
            path.lineTo((float) (x + cut), (float) (y + h));
            path.lineTo((float) x, (float) (y + h - cutY));
            path.closePath();
            return path;
        }
        case SHAPE_DIAMOND:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            // The vertices sit at the midpoints of the four sides.
            path.moveTo((float) x, (float) (y + h * 0.5));
            path.lineTo((float) (x + w * 0.5), (float) y);
            path.lineTo((float) (x + w), (float) (y + h * 0.5));
            path.lineTo((float) (x + w * 0.5), (float) (y + h));
            path.closePath();
            return path;
        case SHAPE_TRAPEZOID_UP:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            path.moveTo((float) x, (float) (y + h));
            // Narrow top from 25% to 75% of the width on a full-width base; TRAPEZOID_DOWN mirrors
            // it.
            path.lineTo((float) (x + w * 0.25), (float) y);
            path.lineTo((float) (x + w * 0.75), (float) y);
            path.lineTo((float) (x + w), (float) (y + h));
            path.closePath();
            return path;
        case SHAPE_TRAPEZOID_DOWN:
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 9);
            path.moveTo((float) x, (float) y);
            path.lineTo((float) (x + w), (float) y);
            path.lineTo((float) (x + w * 0.75), (float) (y + h));
            path.lineTo((float) (x + w * 0.25), (float) (y + h));
            path.closePath();
            return path;
        default:
            return new Rectangle2D.Double(x, y, w, h);
        }
    }

    /**
     * Hidden realizers get no fill, and a null paint from getLinePaint also skips the fill.
     */
    protected void fillShape(NodeRealizer realizer, Graphics2D g, Shape shape) {
        if (!realizer.isHidden()) {
            Paint paint = getLinePaint(realizer, g);
            if (paint != null) {
                g.setPaint(paint);
                g.fill(shape);
            }
        }
    }

    /**
     * Applies only when shading is on and the node's reconnector reports it reconnectable. Each
     * channel is floored at 0 and alpha is kept, so base (200, 150, 100) at depth 3 becomes (140,
     * 90, 40); a depth of 0 or below keeps the base color.
     */
    protected Color getLineColor(NodeRealizer realizer, boolean focused) {
        Color color = super.getLineColor(realizer, focused);
        if (isShadeEnabled() && color != null) {
            Node2 node = realizer.getNode();
            if (node != null) {
                // The reconnector is looked up from the node's layout key; without one the color
                // is unchanged.
                EdgeReconnector reconnector = EdgeReconnector.of(node.getLayoutKey());
                if (reconnector != null) {
                    if (reconnector.isReconnectable(node)) {
                        Color base = color;
                        int depth = reconnector.depthOf(node);
                        // darken by 20 per nesting level
                        if (depth > 0) {
                            color = new Color(
                                    Math.max(base.getRed() - 20 * depth, 0),
                                    Math.max(base.getGreen() - 20 * depth, 0),
                                    Math.max(base.getBlue() - 20 * depth, 0),
                                    base.getAlpha());
                        }
                    }
                }
            }
        }
        return color;
    }

    /**
     * Plain rectangles take their color from getLineColor and get only the bevel. Other shapes are
     * stroked with the realizer's outline stroke in the color from getFillColor, and the previous
     * stroke is restored afterwards. A null color draws nothing.
     */
    protected void drawOutline(NodeRealizer realizer, Graphics2D g, Shape shape) {
        boolean debug = NodeRealizer.debug;
        Color lineColor;
        if (shapeType == SHAPE_PLAIN_RECTANGLE) {
            lineColor = getLineColor(realizer, isSelected(realizer, g));
            if (lineColor == null) return;
            g.setColor(lineColor);
            drawBevel(realizer, g, true);
            if (!debug) {
                return;
            }
        }

        lineColor = getFillColor(realizer, isSelected(realizer, g));
        if (lineColor != null) {
            Stroke fillStroke = g.getStroke();
            g.setStroke(realizer.getOutlineStroke());
            g.setColor(lineColor);
            if (shapeType == SHAPE_ELLIPSE) {
                RenderHint hint = (RenderHint) g.getRenderingHint(RenderHints.KEY);
                Object original = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                // If antialiasing is already on, or the render hint asks for it to stay off, the
                // current setting is kept.
                if (RenderingHints.VALUE_ANTIALIAS_ON.equals(original)
                        || (hint != null && hint.disablesAntialias())) {
                    g.draw(shape);
                    if (debug) {
                        g.draw(shape);
                    }
                } else {
                    // ellipses are always drawn antialiased
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.draw(shape);
                    // Puts back the caller's antialiasing value so that later drawing is
                    // unaffected.
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, original);
                    if (debug) {
                        g.draw(shape);
                        g.draw(shape);
                    }
                }
            } else {
                g.draw(shape);
            }
            g.setStroke(fillStroke);
        }
    }

    /**
     * Draws a one-pixel frame around the realizer's box from the current graphics color. When
     * raised, the brighter tone goes on the left and top strips and the darker tone on the bottom
     * and right; when not raised, they swap. The original paint is restored at the end.
     */
    private void drawBevel(NodeRealizer realizer, Graphics2D g, boolean raised) {
        boolean debug = NodeRealizer.debug;
        double x = realizer.getX();
        double y = realizer.getY();
        double width = realizer.getWidth();
        double height = realizer.getHeight();
        Paint originalPaint = g.getPaint();
        Color baseColor = g.getColor();
        Color highlight = baseColor.brighter();
        Color shadow = baseColor.darker();

        if (!raised) {
            g.setColor(shadow);
        }
        if ((raised || debug) && originalPaint != baseColor) {
            g.setColor(baseColor);
        }

        g.setColor(raised ? highlight : shadow);
        // One shared rectangle from Scratch is reused for all four strips instead of allocating
        // one per strip.
        Rectangle2D.Double edge = Scratch.getInstance().rect2;
        edge.setFrame(x, y, 1.0, height);
        g.fill(edge);
        // The top strip starts 1 unit in so that it does not repaint the left strip's corner
        // pixel.
        edge.setFrame(x + 1.0, y, width - 2.0, 1.0);
        g.fill(edge);

        g.setColor(raised ? shadow : highlight);
        edge.setFrame(x + 1.0, y + height - 1.0, width - 1.0, 1.0);
        g.fill(edge);
        edge.setFrame(x + width - 1.0, y, 1.0, height - 1.0);
        g.fill(edge);
        g.setPaint(originalPaint);
    }

    public void setShapeType(byte type) {
        shapeType = type;
    }

    public byte getShapeType() {
        return shapeType;
    }

    public void setShadeEnabled(boolean enabled) {
        shadeEnabled = enabled;
    }

    public boolean isShadeEnabled() {
        return shadeEnabled;
    }

    protected Shape getShape(NodeRealizer realizer) {
        return buildShape(realizer);
    }

    /**
     * Hit test for GenericNode.PointTester; the shape is rebuilt on each call, so it matches the
     * current bounds and shapeType.
     */
    public boolean containsPoint(NodeRealizer realizer, double x, double y) {
        Shape shape = buildShape(realizer);
        return shape.contains(x, y);
    }
}
