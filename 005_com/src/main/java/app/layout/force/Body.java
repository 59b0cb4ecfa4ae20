/*
 * Read-only view of a laid-out element: corner coordinates, size, layout and bounds points,
 * spacing values, the node it represents, its parent and its state flags.
 */
package app.layout.force;

import c.graph.Node;

public interface Body {

    Point2 getLayout();

    double getX1();

    double getY1();

    double getX2();

    double getY2();

    double getWidth();

    double getHeight();

    Point2 getBounds();

    double getDensity();

    double getSpread();

    double getScale();

    double getMargin();

    double getRadius();

    Node getNodeAt();

    boolean isComplete();

    Body getParent();

    double getArea();

    double getRatio();

    boolean isValid();

    boolean isEmpty();

    boolean isDirty();

    boolean isLocked();

}
