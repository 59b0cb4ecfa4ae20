/*
 * Keeps constrained port points fixed while the layout runs. The source and target port points of
 * each edge whose constraint data is set are stored in two edge maps. prepare then runs on the
 * diagram, and afterwards the stored points are written back, so that only the constrained ends
 * return to their earlier positions.
 */
package app.layout;

import app.geom.Point2;
import app.linked.DataProvider;
import app.linked.Edge;
import app.linked.EdgeCursor;
import app.linked.EdgeMap;
import graph.transform.DataFactory;

public class PortConstraintApplier extends AbstractLayouter {
    public boolean accepts(final Diagram diagram) {
        return true;
    }

    public void applyLayout(final Diagram diagram) {
        final EdgeMap emap1;
        final EdgeMap emap2;
        EdgeCursor edgeCursor;
        Edge edge;
        BooleanData data;
        Point2 point1;
        // Either provider may be null, in which case no ends on that side are recorded.
        final DataProvider dataProvider1 = diagram.dataProvider(PortConstraintKeys.sourcePortConstraintKey);
        final DataProvider dataProvider2 = diagram.dataProvider(PortConstraintKeys.targetPortConstraintKey);
        emap1 = DataFactory.createEdgeMap();
        emap2 = DataFactory.createEdgeMap();
        // remember the port points of edges whose port constraint is set
        for (edgeCursor = diagram.edges(); edgeCursor.valid(); edgeCursor.next()) {
            edge = edgeCursor.edge();
            if (dataProvider1 != null) {
                data = (BooleanData) dataProvider1.get(edge);
                if (data != null && data.isSet()) {
                    emap1.set(edge, diagram.sourcePortPoint(edge));
                }
            }
            if (dataProvider2 != null) {
                data = (BooleanData) dataProvider2.get(edge);
                if (data != null && data.isSet()) {
                    emap2.set(edge, diagram.targetPortPoint(edge));
                }
            }
        }
        // The snapshot must be taken before this call and the restore must come after it.
        // Otherwise the layout would keep the points it computed.
        prepare(diagram);
        // restore the remembered port points after the layout
        for (edgeCursor = diagram.edges(); edgeCursor.valid(); edgeCursor.next()) {
            edge = edgeCursor.edge();
            // A null result means the edge had no set source constraint, so the source point
            // computed by the layout is left as it is.
            point1 = (Point2) emap1.get(edge);
            if (point1 != null) {
                diagram.setSourcePoint(edge, point1);
            }
            final Point2 point3 = (Point2) emap2.get(edge);
            if (point3 != null) {
                diagram.setTargetPoint(edge, point3);
            }
        }
    }
}
