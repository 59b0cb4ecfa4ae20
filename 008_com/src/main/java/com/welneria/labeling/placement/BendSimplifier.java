package com.welneria.labeling.placement;

import com.welneria.obf.graph.base.CandidateList;
import com.welneria.obf.graph.base.Edge;
import com.welneria.obf.graph.base.EdgeCursor;
import com.welneria.obf.graph.base.ListCell;
import com.welneria.obf.graph.geom.Point2;
import com.welneria.obf.graph.geom.RectUtil;

/**
 * Removes bends that are redundant with respect to their neighbouring points.
 */
public class BendSimplifier extends AbstractLayouter {

    /**
     * Number of decimal places: 2 rounds coordinates to hundredths, e.g. 3.14159 becomes 3.14.
     */
    private double precision = 2;
    private boolean strictDirection;

    /**
     * Always returns true.
     */
    @Override
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Returns the number of decimal places used when checking rounded points.
     */
    public double getPrecision() {
        return precision;
    }

    /**
     * Specifies the number of decimal places used when checking rounded points.
     */
    public void setPrecision(double newValue) {
        this.precision = newValue;
    }

    /**
     * Whether or not the direction of the route along both axes is taken into
     * account when removing a bend.
     */
    public boolean isStrictDirection() {
        return strictDirection;
    }

    /**
     * Whether or not the direction of the route along both axes is taken into
     * account when removing a bend.
     */
    public void setStrictDirection(boolean newValue) {
        this.strictDirection = newValue;
    }

    @Override
    public void layoutGraph(LayoutGraph graph) {
        prepareGraph(graph);
        for (EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Diagram diagram = graph.getDiagram(e);
            int diagramSize = diagram.size();
            // Edges without bends are left untouched.
            if (diagramSize < 1) {
                continue;
            }

            CandidateList points = new CandidateList();
            points.add(graph.getSourcePoint(e));
            for (int i = 0; i < diagramSize; i++) {
                points.add(diagram.getPoint(i));
            }
            points.add(graph.getTargetPoint(e));

            int size = points.size();
            ListCell cell = points.headCell();
            // Walks triples (last, current, next); when current is removed, last stays and the
            // next triple reuses it, so runs of collinear bends collapse to one segment.
            Point2 last = (Point2) cell.getValue();
            ListCell cell2 = cell.getNext();
            Point2 current = (Point2) cell2.getValue();
            ListCell cell3 = cell2.getNext();

            while (cell3 != null) {
                Point2 next = (Point2) cell3.getValue();
                ListCell aux = cell3.getNext();
                // remove bend if it can be removed...
                if (isRemovableBend(last, current, next)) {
                    points.removeCell(cell2);
                } else if (isRemovableBend(roundPoint(last), roundPoint(current), roundPoint(next))) {
                    points.removeCell(cell2);
                } else {
                    cell = cell2;
                    last = current;
                }
                cell2 = cell3;
                current = next;
                cell3 = aux;
            }
            // Bends are written back only if at least one was dropped; source and target points
            // are still in the list and reversed before setBends.
            if (size != points.size()) {
                points.compact();
                points.reverse();
                graph.setBends(e, points);
            }
        }
    }

    /**
     * Checks whether the bend <b>current</b> between <b>last</b> and
     * <b>next</b> can be removed.
     */
    private boolean isRemovableBend(Point2 last, Point2 current, Point2 next) {
        return RectUtil.isTurn(last, current, next)
                && (!strictDirection || hasSameDirection(last, current, next));
    }

    /**
     * Checks that the coordinates change in the same direction from
     * <b>last</b> to <b>current</b> as from <b>current</b> to <b>next</b> on
     * both axes.
     */
    private boolean hasSameDirection(Point2 last, Point2 current, Point2 next) {
        // True when both axes keep their direction of travel; both halves of the or are the same
        // test, so it is the plain conjunction.
        return ((last.x > current.x) == (current.x > next.x)
                && ((last.y > current.y) == (current.y > next.y))
                || ((last.y > current.y) == (current.y > next.y))
                && ((last.x > current.x) == (current.x > next.x)));
    }

    /**
     * Rounds the given point according to the specified precision.
     */
    private Point2 roundPoint(Point2 input) {
        // rint rounds halves to the even neighbour, e.g. 0.125 at precision 2 becomes 0.12.
        double base = Math.pow(10, precision);
        double x = Math.rint(input.getX() * base) / base;
        double y = Math.rint(input.getY() * base) / base;
        return new Point2(x, y);
    }

}
