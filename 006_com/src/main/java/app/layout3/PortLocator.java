package app.layout3;

import app.geom.Point2;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Places the connectors of a node: turns a {@link PortLocatorSource} into a position and a
 * wanted position into the bounds and the source of a connector.
 */
public abstract class PortLocator {

    /**
     * @return the absolute position of the connector described by the source
     */
    public abstract Point2 locate(PortCandidate port, PortLocatorSource source);

    /**
     * @return the source that places a connector of the realizer at the given position
     */
    public abstract PortLocatorSource createSource(NodeRealizer realizer, Point2 location);

    /**
     * @return the bounds of a connector of the realizer placed at the given position, as large
     *         as the default connector
     */
    public Rectangle2D place(NodeRealizer realizer, Point2 location) {
        double size = DefaultPortHandlers.PORT_SIZE;
        return new Rectangle2D.Double(location.getX() - size / 2.0, location.getY() - size / 2.0, size, size);
    }

    /**
     * @return the parts of the connector's realizer that a port locator attaches to this
     *         connector, in part order; empty for a detached connector
     */
    public static List getEdgeRealizers(PortCandidate port) {
        List result = new ArrayList();
        NodeRealizer r = port.getRealizer();
        if (r == null) {
            return result;
        }
        for (int i = 0; i < r.getPartCount(); i++) {
            EdgeRealizer2 part = r.getPart(i);
            if (part.getLocator() instanceof PortLocator && part.getPort() == port) {
                result.add(part);
            }
        }
        return result;
    }
}
