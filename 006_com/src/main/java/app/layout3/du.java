package app.layout3;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Specifies how to paint the decorations of an edge that {@link StyledNode}
 * paints in its background pass.
 */
public interface du {

  /**
   * Renders the decorations into the given graphics context.
   *
   * @param edge the edge that is being rendered
   * @param blist the bends of the edge
   * @param path the path object representing the geometry of the edge
   * @param gfx the graphics context to render to
   */
  void paintBackground(EdgeRealizer edge, BendCollection blist, GeneralPath path, Graphics2D gfx);
}
