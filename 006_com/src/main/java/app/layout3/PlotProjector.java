/*
 * Each projected coordinate comes from the reference point, not from current. While projection is
 * active, adjust marks both axes with 3; otherwise the mask passes through unchanged.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

// Moves the point to the host's projected position while projecting is active
class PlotProjector extends Constraint {
    private final MoveSelectionMode host;

    PlotProjector(MoveSelectionMode host, double radius) {
        super(radius);
        this.host = host;
    }

    public byte adjust(Point2 reference, Point2D.Double current, byte mask) {
        // When active, apply projection
        if (this.host.isProjecting()) {
            double rx = reference.x, ry = reference.y;
            double px = this.host.projectX(rx), py = this.host.projectY(ry);

            current.x = px;
            current.y = py;

            return 3;
        } else {
            return mask;
        }
    }

    /**
     * Reports only whether projection is active. The points are not compared.
     */
    public boolean isSatisfied(Point2 reference, Point2 current, byte mask) {
        return (host.isProjecting());
    }
}
