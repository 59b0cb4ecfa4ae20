package app.layout3;

import app.geom.Box2;

/**
 * Provides the bounding box of a connector.
 */
public interface qe
{
  /**
   * Calculates the bounding box of a connector.
   *
   * @param port
   *          the connector which determines the box
   * @return the rectangular area that covers the <code>port</code>.
   */
  Box2 getBounds(final PortCandidate port);
}
