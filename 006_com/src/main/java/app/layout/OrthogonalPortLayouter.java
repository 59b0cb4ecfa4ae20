/*
 * Removes redundant bend points from the edges of a diagram after prepare has run on it. For each
 * edge that has bends, the code builds a chain from the source point, the bends and the target
 * point, then walks it in triples. The middle point of a triple is dropped when formsValidBend
 * accepts it, either on the raw coordinates or on coordinates rounded to the precision setting.
 * When monotone is set, a triple also needs a monotone run to qualify for removal. The bends are
 * written back only when at least one point was removed.
 */
package app.layout;

import app.geom.Angles;
import app.geom.Point2;
import app.linked.ChainList;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.ListCell;

public class OrthogonalPortLayouter extends AbstractLayouter {
    /**
     * Number of decimal digits kept by roundPoint; the default 2 rounds 1.2345 to 1.23.
     */
    private double precision = 2;
    private boolean monotone;

    public boolean accepts(Diagram diagram) {
        return true;
    }

    public double getPrecision() {
        return precision;
    }

    public void setPrecision(double d) {
        precision = d;
    }

    public boolean isMonotone() {
        return monotone;
    }

    public void setMonotone(boolean b) {
        monotone = b;
    }

    public void applyLayout(Diagram diagram) {
        EdgeCursor ec;
        Edge edge;
        ChainList chainList;
        BendList bendList;
        int i;
        ListCell listCell;
        ListCell middleCell;
        Point2 point1;
        Point2 point2;
        Point2 point3;
        prepare(diagram);
        for (ec = diagram.edges(); ec.valid(); ec.next()) {
            edge = ec.edge();
            bendList = diagram.bendsOf(edge);
            // getSide() serves as the bend count here, so edges without bends are left untouched.
            if (bendList.getSide() < 1) {
                continue;
            }
            chainList = new ChainList();
            chainList.add(diagram.sourcePoint(edge));
            for (i = 0; i < bendList.getSide(); i++) {
                chainList.add(bendList.getPoint(i));
            }
            chainList.add(diagram.targetPoint(edge));
            // i is reused to hold the chain size before pruning, so a later size change shows that
            // a bend was removed.
            i = chainList.size();
            listCell = chainList.firstNode();
            point1 = (Point2) listCell.value();
            middleCell = listCell.next();
            point2 = (Point2) middleCell.value();
            for (listCell = middleCell.next(); listCell != null; listCell = listCell.next()) {
                point3 = (Point2) listCell.value();
                // drop the middle point; the first point stays until a point is kept
                if (formsValidBend(point1, point2, point3)
                        || formsValidBend(roundPoint(point1), roundPoint(point2), roundPoint(point3))) {
                    chainList.unlinkNode(middleCell);
                } else {
                    // The middle point is kept, so it becomes the new first point of the next
                    // triple.
                    point1 = point2;
                }
                middleCell = listCell;
                point2 = point3;
            }

            if (i != chainList.size()) {
                // The source and target points were only added as neighbours for the test;
                // removing them leaves just the remaining bends.
                chainList.pollFirst();
                chainList.pollLast();
                diagram.setBends(edge, chainList);
            }
        }
    }

    private boolean formsValidBend(Point2 p1, Point2 p2, Point2 p3) {
        return Angles.isTurn(p1, p2, p3) &&
                   (!monotone || isMonotoneRun(p1, p2, p3));
    }

    /**
     * True when x moves the same way over both steps and y does too; for example, x values 0, 5,
     * 10 give false == false. Equal coordinates count as not greater.
     */
    private boolean isMonotoneRun(Point2 p1, Point2 p2, Point2 p3) {
        return ((boolean) (p1.x > p2.x) == (p2.x > p3.x))
                   && ((boolean) (p1.y > p2.y) == (p2.y > p3.y));
    }

    private Point2 roundPoint(Point2 p) {
        // Math.rint rounds half to even, so with precision 2, 0.125 scales to 12.5 and becomes 12,
        // giving 0.12.
        double d = Math.pow(10, precision);
        double x = Math.rint(p.getX() * d) / d;
        double y = Math.rint(p.getY() * d) / d;
        return new Point2(x, y);
    }
}
