// Stand-in for the commercial JIDE class of this name (com.jidesoft.tooltip.shapes), written only with the members this project calls.
package com.jidesoft.tooltip.shapes;

import com.jidesoft.tooltip.BalloonShape;
import com.jidesoft.tooltip.BalloonTip;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/** A balloon shaped as a rectangle with rounded corners. */
public class RoundedRectangularShape implements BalloonShape {
    private final int cornerRadius;

    public RoundedRectangularShape() {
        this(8);
    }

    public RoundedRectangularShape(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    @Override
    public Insets getInsets(Dimension contentSize) {
        int m = cornerRadius / 2 + 2;
        return new Insets(m, m, m, m);
    }

    @Override
    public Point getHotSpot(Dimension balloonSize) {
        return new Point(balloonSize.width / 2, balloonSize.height);
    }

    @Override
    public Shape createOutline(Dimension balloonSize, Dimension contentSize) {
        return new RoundRectangle2D.Double(0, 0, balloonSize.width - 1, balloonSize.height - 1, cornerRadius * 2, cornerRadius * 2);
    }

    @Override
    public double getEdgeDistance(Point point, BalloonTip tip) {
        Dimension size = tip.getBalloonSize();
        return getDistance(point, new Rectangle(0, 0, size.width, size.height), cornerRadius);
    }

    /**
     * Distance of the point from the edge of the rectangle with corners of the given radius:
     * 0 on the edge, positive outside, negative inside.
     */
    public static double getDistance(Point p, Rectangle r, int cornerRadius) {
        double rad = Math.max(0, Math.min(cornerRadius, Math.min(r.width, r.height) / 2.0));
        double cx = Math.max(r.x + rad, Math.min(p.x, r.x + r.width - rad));
        double cy = Math.max(r.y + rad, Math.min(p.y, r.y + r.height - rad));
        double dx = p.x - cx;
        double dy = p.y - cy;
        boolean inCornerZone = (p.x < r.x + rad || p.x > r.x + r.width - rad) && (p.y < r.y + rad || p.y > r.y + r.height - rad);
        if (inCornerZone) {
            return Math.hypot(dx, dy) - rad;
        }
        double outsideX = Math.max(r.x - p.x, p.x - (r.x + r.width));
        double outsideY = Math.max(r.y - p.y, p.y - (r.y + r.height));
        double outside = Math.max(outsideX, outsideY);
        if (outside > 0) {
            return outside;
        }
        return -Math.min(Math.min(p.x - r.x, r.x + r.width - p.x), Math.min(p.y - r.y, r.y + r.height - p.y));
    }
}
