package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class EdgeSnapConstraint extends Constraint {
    boolean latched;
    private final EditHandler layout;

    EdgeSnapConstraint(EditHandler layout, double radius, Painter trace) {
        super(radius, trace);
        this.layout = layout;
    }

    /**
     * Holds only after a latching adjust, with x on the origin and y away from it.
     */
    public boolean isSatisfied(Point2 reference, Point2 current, byte mask) {
        return (latched && current.x == layout.getOrigin().x && current.y != layout.getOrigin().y);
    }

    public byte adjust(Point2 reference, Point2D.Double current, byte mask) {
        // Latch only if x was not already fixed
        latched = ((mask & 1) == 0);

        // Keep the x coordinate exactly matching, only vertical motion
        current.x = layout.getOrigin().x;

        // Marks x as fixed and keeps any bits already set by earlier constraints.
        return (byte) (1 | mask);
    }
}
