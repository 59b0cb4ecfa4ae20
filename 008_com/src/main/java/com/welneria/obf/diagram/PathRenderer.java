/*
 * Draws a node as a shared path given in unit coordinates, mapped onto the node's bounding box by
 * scaling to its size and moving to its corner. Hit testing runs the inverse mapping on the point
 * and asks the path.
 */
package com.welneria.obf.diagram;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class PathRenderer extends EdgePainter
        implements GenericNode.PointTester
    {
    // Path in unit coordinates, scaled to the node's bounds.
    private final GeneralPath path;

    public PathRenderer(final GeneralPath path)
        {
        this.path = path;
        }

    protected void paintShape(NodeRealizer realizer, Graphics2D g, boolean plain)
        {
        // Scale applies to the path first and translate after, e.g. path point (0.5, 1) on a node
        // at (100, 50) sized 40 by 20 maps to (120, 70).
        AffineTransform transform = new AffineTransform();
        transform.translate(realizer.getX(), realizer.getY());
        transform.scale(realizer.getWidth(), realizer.getHeight());

        final Shape graphicsPath;
        // Locks the path because the same path object can be used by several paints.
        synchronized (path)
            {
            graphicsPath = path.createTransformedShape(transform);
            }
        if (applyShapePaint(realizer, g))
            {
            g.fill(graphicsPath);
            }
        if (applyFillPaint(realizer, g))
            {
            g.draw(graphicsPath);
            }
        }

    protected Color getLineColor(NodeRealizer realizer, boolean selected)
        {
        // Always passes false, so the line color never depends on selection.
        return super.getLineColor(realizer, false);
        }

    public boolean containsPoint(NodeRealizer realizer, double x, double y)
        {
        // Example: (120, 70) on the node above maps back to (0.5, 1) before the path is asked.
        return path.contains((x - realizer.getX()) / realizer.getWidth(), (y - realizer.getY()) / realizer.getHeight());
        }
    }
