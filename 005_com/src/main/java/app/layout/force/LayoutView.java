/*
 * Read-only view that force modifiers query for node bodies, edge info, the node count, spacing
 * and length limits, damping, gravity, cooling, scale, center and rounds.
 */
package app.layout.force;

import app.graph.Edge;
import app.graph.Node2;
import app.layout.DecodeContext;

public interface LayoutView {
    Body getBody(Node2 n);


    EdgeInfo getEdgeInfo(Edge e);


    int getCount();


    double getSpacing();


    double getPadding();


    double getMaxLength();

    double getMinLength();


    double getDamping();


    double getGravity();


    double getCooling();


    double getScale();


    Point2 getCenter();


    int getRounds();


    DecodeContext getLayoutGraph();
}
