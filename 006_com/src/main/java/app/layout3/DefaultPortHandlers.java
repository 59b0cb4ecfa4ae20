package app.layout3;

import app.geom.Box2;
import app.geom.Point2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * What a connector does when its configuration gives no handler: it is a small square centered
 * on its location, painted filled and outlined when selected.
 */
final class DefaultPortHandlers implements qe, qf, qh, qi, qk {

    /** Side length of the square of a connector. */
    static final double PORT_SIZE = 6.0;

    private static final Color FILL = new Color(204, 204, 204);

    public Box2 getBounds(PortCandidate port) {
        Point2 p = port.getLocation();
        return new Box2(p.getX() - PORT_SIZE / 2.0, p.getY() - PORT_SIZE / 2.0, PORT_SIZE, PORT_SIZE);
    }

    /**
     * Moves the connector so that its center is the center of the given bounds.
     */
    public void setBounds(PortCandidate port, Rectangle2D bounds) {
        NodeRealizer r = port.getRealizer();
        if (r == null) {
            return;
        }
        PortLocator strategy = port.getLocator().getStrategy();
        port.setLocator(strategy.createSource(r, new Point2(bounds.getCenterX(), bounds.getCenterY())));
    }

    public boolean containsPoint(PortCandidate port, double px, double py) {
        Box2 b = port.getBounds();
        return Box2.containsPointInBox(b.getOriginX(), b.getOriginY(), b.width, b.height, px, py, true);
    }

    /**
     * Clips the segment against the square of the connector (parametric clipping); the point where
     * the segment enters the square, seen from its first end, goes to sectImg.
     */
    public boolean intersects(PortCandidate port, double lx1, double ly1, double lx2, double ly2, Point2D sectImg) {
        Box2 b = port.getBounds();
        double dx = lx2 - lx1;
        double dy = ly2 - ly1;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {lx1 - b.getOriginX(), b.getOriginX() + b.width - lx1,
                ly1 - b.getOriginY(), b.getOriginY() + b.height - ly1};
        double t0 = 0.0;
        double t1 = 1.0;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    if (t > t1) return false;
                    if (t > t0) t0 = t;
                } else {
                    if (t < t0) return false;
                    if (t < t1) t1 = t;
                }
            }
        }
        if (sectImg != null) {
            sectImg.setLocation(lx1 + t0 * dx, ly1 + t0 * dy);
        }
        return true;
    }

    public void paint(PortCandidate port, Graphics2D vg) {
        Box2 b = port.getBounds();
        Rectangle2D.Double r = new Rectangle2D.Double(b.getOriginX(), b.getOriginY(), b.width, b.height);
        Color old = vg.getColor();
        vg.setColor(FILL);
        vg.fill(r);
        vg.setColor(PortCandidate.isPaintable(port, vg) ? NodeRealizer.getSelectionColor() : Color.black);
        vg.draw(r);
        vg.setColor(old);
    }
}
