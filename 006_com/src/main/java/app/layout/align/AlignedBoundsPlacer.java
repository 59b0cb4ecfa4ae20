package app.layout.align;

import app.layout.LayoutGraph;
import app.linked.DataProvider;
import app.linked.ElementList;
import app.linked.Node3;
import app.geom.Size;

import java.awt.geom.Rectangle2D;

/**
 * Configurable bounds provider that can adjust the computed bounds of a group node
 * in order to ensure a certain minimum size and aligning the group bounds horizontally 
 * and vertically on its minimum size.
 */
public class AlignedBoundsPlacer extends app.layout.align.BaseBoundsProvider {
  /**
   * At 0.5 the added width or height is split evenly on both sides.
   */
  private double xAlignment = 0.5, yAlignment = 0.5;
  private double minWidth, minHeight;
  private Object data;
  public AlignedBoundsPlacer() {
    this(GroupingKeys.DEFAULT_KEY);
  }
  public AlignedBoundsPlacer(Object minSizeKey) {
    this.data = minSizeKey;
    
  }
  public Rectangle2D computeBounds(LayoutGraph graph, Node3 representative, ElementList childNodes) {
    // The explicit minimum size is used unless a data provider yields a size for this
    // representative.
    double modWidth = minWidth, 
         modHeight = minHeight;
    if (data != null) {
      // a minimum size stored for the representative replaces the explicit one
      DataProvider minSizes = graph.dataProvider(data);
      if (minSizes != null) {
        // The cast throws if the provider stores anything other than a Size for this node.
        Size minSize = (Size)minSizes.get(representative);
        if (minSize != null) {
          modWidth = minSize.width;
          modHeight = minSize.height;
        }
      }
    }
    Rectangle2D calculatedBounds = super.computeBounds(graph, representative, childNodes);
    double XX,YY,WW,HH;
    XX = calculatedBounds.getX();    
    YY = calculatedBounds.getY();
    WW = calculatedBounds.getWidth();
    HH = calculatedBounds.getHeight();
    // The bounds only grow, never shrink; for example, width 40, minimum 100 and alignment 0.5
    // move x left by 30.
    if (WW < modWidth) {
      XX = XX-xAlignment*(modWidth-WW);
      WW = modWidth;
    }
    if (HH < modHeight) {
      YY -= yAlignment*(modHeight-HH);
      HH = modHeight;
    }
    calculatedBounds.setFrame(XX,YY,WW,HH);
    return calculatedBounds;
  }
  /**
   * Gets the current alignment of X coordinates.
   * @see #setXAlignment(double)
   */
  public double getXAlignment() {
    return xAlignment;
  }
  /**
   * Sets the current alignment of X coordinates.
   * When the bounds are enlarged to the minimum width, a value of <code>0.5</code>
   * keeps them centered, <code>0</code> keeps the left border and <code>1</code>
   * keeps the right border.
   * @param alignment the new alignment value between 0 and 1.
   * @see #getXAlignment()
   * @throws IllegalArgumentException if the given <code>alignment</code> is not
   * between <code>0</code> and <code>1</code>, inclusive.
   */
  public void setXAlignment(double alignment) {
    if (alignment < 0.0d || alignment > 1.0d)
      throw new IllegalArgumentException("xAlignment must be between 0 and 1. Given alignment is: " + alignment);
    this.xAlignment = alignment;
  }
  /**
   * Gets the current alignment of Y coordinates.
   * @see #setYAlignment(double)
   */
  public double getYAlignment() {
    return yAlignment;
  }
  /**
   * Sets the current alignment of Y coordinates.
   * When the bounds are enlarged to the minimum height, a value of <code>0.5</code>
   * keeps them centered, <code>0</code> keeps the top border and <code>1</code>
   * keeps the bottom border.
   * @param alignment the new alignment value between 0 and 1.
   * @see #getYAlignment()
   * @throws IllegalArgumentException if the given <code>alignment</code> is not
   * between <code>0</code> and <code>1</code>, inclusive.
   */

  public void setYAlignment(double alignment) {
    if (alignment < 0.0d || alignment > 1.0d)
      throw new IllegalArgumentException("yAlignment must be between 0 and 1. Given alignment is: " + alignment);
    this.yAlignment = alignment;
  }
  
  /**
   * Gets the current data key.
   * @see #setData(Object)
   */
  public Object getData() {
    return data;
  }

  /**
   * Sets the key of the data provider that holds minimum sizes for the
   * representative nodes. If a data provider is registered for this key and
   * yields a size for a node, that size is used instead of the explicit minimum
   * size given by {@link #setMinimumSize(Size)}. If <code>minSizeKey</code>
   * is <code>null</code>, only the explicit minimum size is used.
   * @param minSizeKey the data provider key, or <code>null</code>
   * @see #getData()
   * @see #setMinimumSize(Size)
   */
  public void setData(Object minSizeKey) {
    this.data = minSizeKey;
  }
  /**
   * Sets the minimum size.
   * @param minimumSize the explicit minimum size
   * @see #getMinimumSize()
   */
  public void setMinimumSize(Size minimumSize) {
    // Throws NullPointerException for a null size; the values are copied, so later changes to the
    // argument have no effect.
    this.minWidth = minimumSize.width;
    this.minHeight = minimumSize.height;
  }
  /**
   * Gets the explicit minimum size.
   * @return a new Size instance representing the current minimum size.
   * @see #setMinimumSize(Size)
   */
  public Size getMinimumSize() {
    return new Size(minWidth, minHeight);
  }

}
