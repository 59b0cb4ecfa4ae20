/*
 * Snaps the current point to a bend position computed by the edge drag mode. The input to that
 * computation is the point's offset from a fixed origin, mapped through the direction object, with
 * the snap distance divided by the graph controller's value. adjust moves the point only when the
 * result differs. isSatisfied repeats the same computation and compares.
 */
package app.layout3;

import app.geom.Point2;
import java.awt.geom.Point2D;

class GridSnapConstraint extends Constraint {
    private final Point2 origin;
    private final Movable direction;
    private final EdgeDragMode editor;

    GridSnapConstraint(EdgeDragMode editor, double radius, Painter trace,
                       Point2 origin, Movable direction) {
        super(radius, trace);
        this.editor = editor;
        this.origin = origin;
        this.direction = direction;
    }

    public byte adjust(Point2 reference, Point2D.Double current, byte mask) {
        double dx = current.x - origin.x;
        double dy = current.y - origin.y;
        // isSatisfied performs this same call, so both methods must keep identical arguments or
        // they will disagree about when the point is settled.
        Point2 constrained = EdgeDragMode.computeBendFor(editor,
                current.x, current.y,
                EdgeDragMode.getSnapDistance(editor) / editor.graph.getController(),
                editor.targetNode,
                direction.pointAt(dx, dy));

        // Returns 0, not the incoming mask, when the point is already in place.
        byte changed = 0;

        if (current.x != constrained.x || current.y != constrained.y) {
            changed = (byte) 3;

            current.x = constrained.x;
            current.y = constrained.y;
        }

        // Returns 3 only when at least one coordinate moved.
        return changed;
    }

    public boolean isSatisfied(Point2 reference, Point2 current, byte mask) {
        double dx = current.x - origin.x;
        double dy = current.y - origin.y;
        Point2 constrained = EdgeDragMode.computeBendFor(editor,
                current.x, current.y,
                EdgeDragMode.getSnapDistance(editor) / editor.graph.getController(),
                editor.targetNode,
                direction.pointAt(dx, dy));
        return constrained.equals(current);
    }
}
