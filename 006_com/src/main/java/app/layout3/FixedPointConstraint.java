/*
 * Pulls the dragged point onto the point that the edge drag mode finds nearest the reference,
 * within its snap distance. adjust copies that point into current. isSatisfied holds only when
 * current already equals it.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class FixedPointConstraint extends Constraint {
    private final EdgeDragMode editor;

    FixedPointConstraint(EdgeDragMode editor, double radius) {
        super(radius);
        this.editor = editor;
    }

    public boolean isSatisfied(Point2 reference, Point2 current, byte mask) {
        Point2 constrained = EdgeDragMode.nearestPointFor(editor, reference.x, reference.y,
                EdgeDragMode.getSnapDistance(editor));
        // If no candidate is within range, the constraint is not satisfied.
        return constrained != null && constrained.equals(current);
    }

    public byte adjust(Point2 reference, Point2D.Double current, byte mask) {
        Point2 constrained = EdgeDragMode.nearestPointFor(editor, reference.x, reference.y,
                EdgeDragMode.getSnapDistance(editor));

        if (constrained != null) {
            current.x = constrained.x;
            current.y = constrained.y;

            // Returning 3 sets both low mask bits. When nothing is in range, the incoming mask
            // passes through unchanged.
            return 3;
        } else {
            return mask;
        }
    }
}
