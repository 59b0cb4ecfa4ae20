package app.layout3;

import java.awt.Graphics2D;

/** 
 * Interface for port painting.
 */
public interface qi
{
  /**
   * Paints the specified connector
   * 
   * @param port the specified connector
   * @param vg  the graphics context used for drawing.
   */
  void paint(final PortCandidate port, Graphics2D vg);
}
