/*
 * Produces a vertical, zero-width rectangle as this constraint's shape. It spans the two
 * endpoints' y values at the reference's offset from the router origin, at the first endpoint's x.
 * The marker must be a RectSnapSegment, or the cast throws.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Rectangle2D;

class RangeBoundHandleY extends AxisConstraint {
    private final SnapSegment marker;
    private final EndpointPair scale;

    RangeBoundHandleY(EndpointPair scale, double radius, Painter trace,
                      boolean horizontal, double origin, Object tag, SnapSegment drawer) {
        super(radius, trace, horizontal, origin, tag);
        this.scale = scale;
        this.marker = drawer;
    }

    public Painter getShape(AbstractRouter router, Point2 reference) {
        double dx = reference.x - router.getOrigin().x,
                dy = reference.y - router.getOrigin().y;

        // min and max order the ends so the height is never negative; for example, y values 90 and
        // 40 give y 40 and height 50.
        double y1 = Math.min(
                EndpointPair.firstOf(scale).yAt(dy),
                EndpointPair.secondOf(scale).yAt(dy));
        double y2 = Math.max(
                EndpointPair.firstOf(scale).yAt(dy),
                EndpointPair.secondOf(scale).yAt(dy));

        double x = EndpointPair.firstOf(scale).xAt(dx);

        return ((RectSnapSegment) marker).createPainter(
                new Rectangle2D.Double(x, y1, 0, y2 - y1));
    }
}
