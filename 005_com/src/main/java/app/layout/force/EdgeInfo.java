package app.layout.force;

/**
 * <p>Representation of an edge in the context.</p>
 */
public interface EdgeInfo {
    /**
     * Strength is read by OverlapRemovalForce; range is the spring divisor in EdgeSpringForce.
     */
    double getStrength();

    double getRange();

    Body getFirstNode();

    Body getSecondNode();
}
