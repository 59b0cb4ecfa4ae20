package app.layout3;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * Specifies how to render the selection feedback and front decorations of an
 * edge.
 */
public interface dw {

  /**
   * Renders the decorations.
   * @param edge the edge to be decorated
   * @param blist the bends of the edge
   * @param path the path describing the edge's geometry
   * @param gfx the actual graphics context to render to
   * @param preSelection true when painting selection feedback, false when painting front decorations
   */
  void paintDecoration(EdgeRealizer edge, BendCollection blist, GeneralPath path, Graphics2D gfx, boolean preSelection);
}
