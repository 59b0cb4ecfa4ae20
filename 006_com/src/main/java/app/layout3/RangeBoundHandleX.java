/*
 * Produces a horizontal, zero-height rectangle as this constraint's shape. It spans the two
 * endpoints' x values at the reference's offset from the router origin, at the first endpoint's y.
 * The marker must be a RectSnapSegment, or the cast throws.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Rectangle2D;

class RangeBoundHandleX extends AxisConstraint {
    private final SnapSegment marker;
    private final EndpointPair scale;

    RangeBoundHandleX(EndpointPair scale, double radius, Painter trace,
                      boolean horizontal, double origin, Object tag, SnapSegment drawer) {
        super(radius, trace, horizontal, origin, tag);
        this.scale = scale;
        this.marker = drawer;
    }

    public Painter getShape(AbstractRouter router, Point2 reference) {
        double dx = reference.x - router.getOrigin().x,
                dy = reference.y - router.getOrigin().y;

        // min and max order the ends so the width is never negative; for example, x values 80 and
        // 30 give x 30 and width 50.
        double x1 = Math.min(
                EndpointPair.firstOf(scale).xAt(dx),
                EndpointPair.secondOf(scale).xAt(dx));
        double x2 = Math.max(
                EndpointPair.firstOf(scale).xAt(dx),
                EndpointPair.secondOf(scale).xAt(dx));

        double y = EndpointPair.firstOf(scale).yAt(dy);

        return ((RectSnapSegment) marker).createPainter(
                new Rectangle2D.Double(x1, y, x2 - x1, 0));
    }
}
