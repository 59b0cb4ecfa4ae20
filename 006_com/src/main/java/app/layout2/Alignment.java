/*
 * Alignment strategies: each subclass implements alignInBounds to move a root LayoutNode relative
 * to its children. alignChildren first measures the children with boundsOf and then hands that box
 * to the subclass. Shared instances live in static fields, so callers pick a strategy rather than
 * construct one.
 */
package app.layout2;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 *  Strategy class to align a LayoutNode relative to its children.
 */
public abstract class Alignment
{
  public static final Alignment topAlignment = new TopAlignment();
  public static final Alignment centerAlignment = new CenteredAlignment();
  public static final Alignment bottomAlignment = new BottomAlignment();
  public static final Alignment leftAlignment = new LeftAlignment();
  public static final Alignment endAlignment = new RightmostAlignment();
  public static final Alignment rightAlignment = new RightAlignment();
  public static final Alignment startAlignment = new CenterAlignment();
  public static final Alignment[] all =
    {topAlignment, startAlignment, bottomAlignment, endAlignment, rightAlignment,
     leftAlignment};

  /** Aligns within the bounding box of the children. */
  final void alignChildren(LayoutNode root, List children, double spacing)
  {
    alignInBounds(root, children, boundsOf(children), spacing);
  }

  final void alignChildren(LayoutNode root, LayoutNode[] children, double spacing)
  {
    alignChildren(root, Arrays.asList(children), spacing);
  }

  protected abstract void alignInBounds(LayoutNode root, List children,
                                        Rectangle2D bounds, double spacing);

  /**
   *  Bounding box of the given nodes.
   */
  protected static Rectangle2D boundsOf(List nodes)
  {
    // x and y start at the largest double so the first node replaces them; with an empty list the
    // result stays at that corner with zero width and height.
    final Rectangle2D.Double result =
            new Rectangle2D.Double(
                    Double.MAX_VALUE, Double.MAX_VALUE, 0, 0
            );
    for(Iterator it = nodes.iterator(); it.hasNext();)
    {
      final LayoutNode node = (LayoutNode) it.next();
      double cand = node.getX();
      if(cand < result.x)
        result.x = cand;
      cand = node.getY();
      if(cand < result.y)
        result.y = cand;
      // Example: for one node at (2, 3) sized 4 by 5, x becomes 2 and y 3, then maxX 6 exceeds 2 +
      // 0 so width becomes 4, and maxY 8 gives a height of 5.
      cand = node.getMaxX();
      if(cand > result.x + result.width)
        result.width = cand - result.x;
      cand = node.getMaxY();
      if(cand > result.y + result.height)
        result.height = cand - result.y;
    }
    return result;
  }
}
