package layout.force;

import app.linked.Node3;

/**
 * Offers combined access to graph structure and layout properties of the
 * current node.
 */
public interface LayoutState {
    /**
     * Returns a vector for the center position of the current node.
     */
    Vector2 getCenter();

    /**
     * These accessors read properties of the node returned by getNode.
     */
    double getX();

    double getY();

    double getWidth();

    double getHeight();

    double getSpacing();

    double getRadius();

    /**
     * Returns a vector for the origin of the current node.
     */
    Vector2 getOrigin();

    double getMass();

    double getCharge();

    double getTemperature();

    double getEnergy();

    double getAngle();

    /**
     * Returns the current node.
     */
    Node3 getNode();

    boolean isFixed();

    /**
     * Layout state of the node's parent, in the same form.
     */
    LayoutState getParent();

    double getScale();

    double getOffset();

    boolean isDirected();

    boolean isSelected();
}
