package com.welneria.labeling.placement;

import com.welneria.obf.labeling.geom.Point2;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>GeometrySource</code> that stores all objects once supplied using one of
 * <code>set</code>methods, and also returns informations on whole extent of
 * all geometry of supplied objects.
 *
 * @see GeometrySource
 */
public class LabelRegistry implements GeometrySource {

    /**
     * Connectors and hosts share the extras map, so setting one for an ID replaces the other.
     * Reading with the wrong getter throws ClassCastException.
     */
    Map bounds = new HashMap();
    Map shapes = new HashMap();
    Map extras = new HashMap();

    /**
     * Stores an association of object ID and object bounds
     * @param id the <code>ID</code> of an object
     * @param bounds object bounds
     */
    public void setBounds(Object id, Bounds bounds) {
        this.bounds.put(id, bounds);
    }

    /**
     * Stores an association of object ID and object shape
     * @param id the <code>ID</code> of an object object
     * @param shape 2-dimensional shape
     */
    public void setShape(Object id, Diagram shape) {
        shapes.put(id, shape);
    }

    public Diagram getShape(Object id) {
        return (Diagram)shapes.get(id);
    }

    public Bounds getBounds(Object id) {
        return (Bounds)bounds.get(id);
    }

    public void setConnectors(Object id, Connector2[] connectors) {
        extras.put(id, connectors);
    }

    public Connector2[] getConnectors(Object id) {
        return (Connector2[])extras.get(id);
    }

    public void setHosts(Object id, PlacementContext[] hosts) {
        extras.put(id, hosts);
    }

    public PlacementContext[] getHosts(Object id) {
        return (PlacementContext[])extras.get(id);
    }

    /**
     * Returns bounds that enclose all objects put into the registry using
     * <code>set</code> methods
     * @return whole coverage of the registered objects
     */
    public Rectangle getTotalBounds() {

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // -Double.MAX_VALUE is the most negative finite double, so any real coordinate replaces
        // it.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Iterator i = bounds.values().iterator(); i.hasNext();) {
            Bounds bounds = (Bounds)i.next();

            double x = bounds.getX();
            double y = bounds.getY();
            double width = bounds.getWidth();
            double height = bounds.getHeight();

            minX = Math.min(x, minX);
            minY = Math.min(y, minY);
            maxX = Math.max(x + width, maxX);
            maxY = Math.max(y + height, maxY);
        }
        for (Iterator i = shapes.values().iterator(); i.hasNext();) {
            Diagram shape = (Diagram)i.next();
            for (int j = 0; j < shape.getPointCount(); j++) {
                Point2 g = shape.getPoint(j);

                minX = Math.min(g.getX(), minX);
                minY = Math.min(g.getY(), minY);
                maxX = Math.max(g.getX(), maxX);
                maxY = Math.max(g.getY(), maxY);
            }
        }

        // With no bounds and no shape points, an empty Rectangle of width and height -1 at the
        // origin is returned.
        if (minX == Double.MAX_VALUE && minY == Double.MAX_VALUE) {
            return new Rectangle(0, 0, -1, -1);
        }

        // Rounding outward ensures the integer rectangle still covers fractional coordinates. For
        // example, x from 0.4 to 10.2 becomes 0 to 11, a width of 11.
        minX = Math.floor(minX);
        minY = Math.floor(minY);
        maxX = Math.ceil(maxX);
        maxY = Math.ceil(maxY);

        return new Rectangle(
                (int)minX,
                (int)minY,
                (int)(maxX - minX),
                (int)(maxY - minY));

    }

}
