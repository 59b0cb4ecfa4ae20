package app.layout3;

import app.geom.Point2;

/**
 * Axis constraint whose shape is the line between the two positions held by its DistanceRecord.
 */
class AccessToken extends AxisConstraint {
    private final DistanceRecord axis;

    AccessToken(DistanceRecord axis, double radius, Painter trace,
                boolean horizontal, double origin, Object tag) {
        super(radius, trace, horizontal, origin, tag);
        this.axis = axis;
    }

    public Painter getShape(AbstractRouter router, Point2 reference) {
        // Offset of the reference point from the router's origin
        double dx = reference.x - router.getOrigin().x,
                dy = reference.y - router.getOrigin().y;
        // Line between the two recorded positions at that offset
        return new OffsetLine(this, dx, dy);
    }

    /**
     * Lets OffsetLine read the record when it paints.
     */
    static DistanceRecord getAxis(AccessToken instance) {
        return instance.axis;
    }
}
