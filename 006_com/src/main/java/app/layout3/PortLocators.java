package app.layout3;

import app.geom.Point2;

/**
 * The shared locator strategies of connectors.
 */
public final class PortLocators {

    /**
     * Keeps a connector at a fixed offset from the center of its node, so it moves with the node.
     */
    public static final PortLocator CENTER_OFFSET = new PortLocator() {
        public Point2 locate(PortCandidate port, PortLocatorSource source) {
            NodeRealizer r = port.getRealizer();
            double cx = r == null ? 0 : r.getCenterX();
            double cy = r == null ? 0 : r.getCenterY();
            return new Point2(cx + source.getOffsetX(), cy + source.getOffsetY());
        }

        public PortLocatorSource createSource(NodeRealizer realizer, Point2 location) {
            return new PortLocatorSource(this, location.getX() - realizer.getCenterX(),
                    location.getY() - realizer.getCenterY());
        }
    };

    /** A connector at the center of its node. */
    public static final PortLocatorSource DEFAULT = new PortLocatorSource(CENTER_OFFSET, 0, 0);

    private PortLocators() {
    }
}
