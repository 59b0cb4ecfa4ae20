package app.layout3;

import java.awt.geom.Rectangle2D;

/**
 * A specialized interface for clients which want to provide custom bounds
 * management for PortCandidates.
 * 
 * @see qe
 * @see PortCandidate#setBounds(java.awt.geom.Rectangle2D)
 */
public interface qk
{
  /**
   * Sets the bounds of <code>port</code>.
   */
  void setBounds(final PortCandidate port, final Rectangle2D bounds);
}
