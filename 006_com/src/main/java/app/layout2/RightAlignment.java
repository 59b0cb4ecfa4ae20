package app.layout2;

import java.awt.geom.Rectangle2D;
import java.util.List;

class RightAlignment extends Alignment
{
  /**
   *  Aligns the right edge of the node with the right edge of the bounds.
   */
  @Override
  protected void alignInBounds(LayoutNode root, List children, Rectangle2D bounds,
                               double spacing)
  {
    // The argument is the target x minus the current x, with target = bounds.getMaxX() - width;
    // e.g. x 10, max 100, width 30 gives 60.
    root.setX(- root.getX() + bounds.getMaxX() - root.getBounds().getWidth());
  }
}
