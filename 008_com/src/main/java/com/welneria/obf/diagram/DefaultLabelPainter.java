package com.welneria.obf.diagram;

import com.welneria.obf.diagram.geom.Box2;
import com.welneria.obf.diagram.geom.Point2;
import com.welneria.obf.diagram.geom.Size;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class DefaultLabelPainter implements NodePort.PortPainter,
                                            NodePort.PortRectIntersector,
                                            NodePort.PortHitTester,
                                            NodePort.PortBoundsProvider,
                                            NodePort.PortBoundsApplier
{
  private static final double DEFAULT_SIZE = 10.0d;
  private static final double DEFAULT_OFFSET = 0.5d;
  private Size size;
  private Point2 position;

  public Size getSize()
  {
    return size;
  }

  private static boolean isValidSize(final Size size)
  {
    // NaN is tested explicitly because it fails every comparison; a zero width or height is
    // accepted.
    if (
            size == null ||
            size.getWidth() < 0 ||
            Double.isNaN(size.getWidth()) ||
            Double.isInfinite(size.getWidth()) ||
            size.getHeight() < 0 ||
            Double.isNaN(size.getHeight()) ||
            Double.isInfinite(size.getHeight())
            )
    {
      return false;
    }

    return true;
  }

  /**
   * Sets the dimensions of the bounding box of labels managed by this model.
   *
   * @param size the new dimensions
   * @throws IllegalArgumentException if <code>size</code> is <code>null</code> or invalid
   */
  public void setSize(final Size size)
  {
    if (isValidSize(size))
    {
      this.size = size;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Sets the dimensions of the bounding box of labels managed by this model.
   *
   * @param w the new width
   * @param h the new height
   * @see #setSize(Size)
   */
  public void setSize(final double w, final double h)
  {
    setSize(new Size(w, h));
  }

  public Point2 getPosition()
  {
    return position;
  }

  private static boolean isValidPosition(final Point2 pos)
  {
    if (
            pos == null ||
            pos.getX() < 0 || 1 < pos.getX() ||
            Double.isNaN(pos.getX()) ||
            pos.getY() < 0 || 1 < pos.getY() ||
            Double.isNaN(pos.getY())
            )
    {
      return false;
    }

    return true;
  }

  /**
   * Sets the relative position of the anchor point inside the label's
   * bounding box. Defines the anchor point of the box in relation to the port
   * location. Both components of this point should be in the range <code>[0,1]</code>.
   *
   * @param pos the new position
   * @throws IllegalArgumentException if <code>pos</code> is <code>null</code> or invalid
   */
  public void setPosition(final Point2 pos)
  {
    if (isValidPosition(pos))
    {
      this.position = pos;
    }
    else
    {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Sets the relative position of the anchor point inside the label's
   * bounding box. Defines the anchor point of the box in relation to the port
   * location. Both components of this point should be in the range <code>[0,1]</code>.
   *
   * @param x the new relative x-position
   * @param y the new relative y-position
   * @see #setPosition(Point2)
   */
  public void setPosition(final double x, final double y)
  {
    setPosition(new Point2(x, y));
  }

  /**
   * Creates an instance with the custom size <code>DEFAULT_SIZE x DEFAULT_SIZE</code>.
   * The position defaults to the center of the bounding box.
   */
  public DefaultLabelPainter()
  {
    size = new Size(DEFAULT_SIZE, DEFAULT_SIZE);
    position = new Point2(DEFAULT_OFFSET, DEFAULT_OFFSET);
  }

  public boolean isPointInside(final NodePort label, final double x, final double y)
  {
    return label.getBoundsModel().contains(x, y);
  }

  public boolean findBoundaryPoint(final NodePort label,
                                   final double insideX,
                                   final double insideY,
                                   final double outsideX,
                                   final double outsideY,
                                   final Point2D output)
  {
    // check trivial conditions first
    if (label.isInsideBounds(insideX, insideY))
    {
      // When both points are inside, the outside point is returned with false.
      if (label.isInsideBounds(outsideX, outsideY))
      {
        //always return a point
        output.setLocation(outsideX, outsideY);

        return false;
      }
    }
    else if (!label.isInsideBounds(outsideX, outsideY))
    {
      // When both points are outside, the inside point is returned with false.
      output.setLocation(insideX, insideY);

      return false;
    }

    // do a binary search
    double dist = (outsideX - insideX) * (outsideX - insideX) +
            (outsideY - insideY) * (outsideY - insideY);

    dist = Math.sqrt(dist);

    // Overflowing or NaN coordinates skip the search and return the inside point, still reporting
    // true.
    if (Double.isNaN(dist) || Double.isInfinite(dist))
    {
      output.setLocation(insideX, insideY);
      return true;
    }

    // The search starts at the midpoint and halves the step each round. For a distance of 10 it
    // stops after 7 halvings (10 down to about 0.078), so the result lies within about 0.1 of the
    // boundary.
    double dx = (outsideX - insideX) / 2.0d;
    double dy = (outsideY - insideY) / 2.0d;

    double x = insideX + dx;
    double y = insideY + dy;

    while (0.1d < dist)
    {
      dist /= 2.0d;
      dx /= 2.0d;
      dy /= 2.0d;

      // Inside the bounds moves further toward the outside point; outside moves back toward the
      // inside point.
      if (label.isInsideBounds(x, y))
      {
        x += dx;
        y += dy;
      }
      else
      {
        x -= dx;
        y -= dy;
      }
    }

    output.setLocation(x, y);

    return true;
  }

  /**
   * Paints a label.
   * <p>
   * Overwrite the following methods in order to affect the painting of labels:
   * <ul>
   * <li>{@link #prepareLabelFill(NodeRealizer, NodePort, Graphics2D)}</li>
   * <li>{@link #prepareLabelOutline(NodeRealizer, NodePort, Graphics2D)}</li>
   * <li>{@link #paintSelectionFrame(NodeRealizer, NodePort, Graphics2D)}</li>
   * </ul>
   * </p>
   *
   * @param label the <code>NodePort</code> to be painted
   * @param gfx   the <code>Graphics2D</code> to be used to paint
   */
  public void paintPort(final NodePort label, final Graphics2D gfx)
  {
    // Stroke, paint and color are saved and restored so the caller's Graphics2D is unchanged by
    // painting.
    final Stroke oldStroke = gfx.getStroke();
    final Paint oldPaint = gfx.getPaint();
    final Color oldColor = gfx.getColor();

    final NodeRealizer realizer = label.getOwner();
    final Rectangle2D r = NodePort.getBounds(label);

    // Fill first so the outline is drawn on top of it.
    if (prepareLabelFill(realizer, label, gfx))
    {
      gfx.fill(r);
    }

    if (prepareLabelOutline(realizer, label, gfx))
    {
      gfx.draw(r);
    }

    paintSelectionFrame(realizer, label, gfx);

    gfx.setColor(oldColor);
    gfx.setPaint(oldPaint);
    gfx.setStroke(oldStroke);
  }

  /**
   * Paints a frame for selected node labels.
   * <p>
   * The frame is a rectangle slightly wider than the label, painted in the
   * label's outline color (black if there is none).
   * </p>
   */
  protected void paintSelectionFrame(final NodeRealizer realizer, final NodePort label, final Graphics2D gfx)
  {
    if (NodePort.shouldPaint(label, gfx))
    {
      final Box2 b2 = label.getBoundsModel();

      // Shared scratch rectangle, overwritten on every call. The frame extends 2 units beyond the
      // label on each side, hence width and height plus 4.
      final Rectangle2D.Double shadow = Scratch.getInstance().rect2;
      shadow.setFrame(b2.getX() - 2, b2.getY() - 2, b2.getWidth() + 4, b2.getHeight() + 4);

      final Color outlineColor = createLabelOutlineColor(realizer, label, true);

      // Subclasses may override createLabelOutlineColor to return null, hence the black fallback.
      gfx.setColor(outlineColor == null ? Color.BLACK : outlineColor);
      gfx.setStroke(LineStyle.SELECTION);
      gfx.draw(shadow);
    }
  }

  /**
   * Sets the paint for the fill of the specified label to the specified
   * <code>gfx</code> object.
   *
   * @return <code>true</code> if a Paint has been set, <code>false</code> otherwise
   */
  protected boolean prepareLabelFill(final NodeRealizer realizer,
                                     final NodePort label,
                                     final Graphics2D gfx)
  {
    final Paint p = createLabelFillPaint(realizer, label, NodePort.shouldPaint(label, gfx));

    if (p != null)
    {
      gfx.setPaint(p);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Creates the <tt>Paint</tt> for the fill of the specified node label. This
   * call is delegated to {@link #getLabelFillPaint(NodeRealizer, boolean)}.
   *
   */
  protected Paint createLabelFillPaint(final NodeRealizer realizer,
                                       final NodePort label,
                                       final boolean selected)
  {
    return getLabelFillPaint(realizer, selected);
  }

  /**
   * Gets the <tt>Paint</tt> for the fill of the specified node label.
   */
  protected Paint getLabelFillPaint(final NodeRealizer realizer, final boolean selected)
  {
    final Color fillColor = realizer.getFillColor();

    // Shaded realizers get a darker fill; a null fill color means no fill is painted.
    if (realizer.isShaded() && fillColor != null)
    {
      return fillColor.darker();
    }

    return fillColor;
  }

  /**
   * Sets the paint for the outline of the specified label to the specified
   * <code>gfx</code> object.
   *
   * @return <code>true</code> if a Paint has been set, <code>false</code> otherwise
   */
  protected boolean prepareLabelOutline(final NodeRealizer realizer,
                                        final NodePort label,
                                        final Graphics2D gfx)
  {
    final boolean selected = NodePort.shouldPaint(label, gfx);
    final Color outlineColor = createLabelOutlineColor(realizer, label, selected);

    // Color and stroke are both required; otherwise gfx is left untouched and false is returned.
    if (outlineColor != null)
    {
      final Stroke stroke = createLabelStroke(realizer, label, selected);

      if (stroke != null)
      {
        gfx.setColor(outlineColor);
        gfx.setStroke(stroke);

        return true;
      }
    }

    return false;
  }

  /**
   * Creates the <tt>Stroke</tt> for the outline of the specified node label. This
   * call is delegated to {@link #getLabelStroke(NodeRealizer, boolean)}.
   */
  protected Stroke createLabelStroke(final NodeRealizer realizer,
                                     final NodePort label,
                                     final boolean selected)
  {
    return getLabelStroke(realizer, selected);
  }

  /**
   * Gets the <tt>Stroke</tt> for the outline of the specified node label.
   */
  protected Stroke getLabelStroke(final NodeRealizer realizer, final boolean selected)
  {
    return realizer.getStroke();
  }

  protected Color createLabelOutlineColor(final NodeRealizer realizer,
                                          final NodePort label,
                                          final boolean selected)
  {
    return getLabelOutlineColor(realizer, selected);
  }

  protected Color getLabelOutlineColor(final NodeRealizer realizer, final boolean selected)
  {
    final Color c = realizer.getOutlineColor();

    if (c == null)
    {
      return Color.BLACK;
    }
    else
    {
      return c;
    }
  }

  /**
   * Returns a rectangle with the size as given by {@link #getSize()}
   * and {@link #setSize(Size)} and the anchor point relative
   * to the port location, as determined by {@link #getPosition()} and
   * {@link #setPosition(Point2)}.
   *
   * @param p the port
   * @return a rectangular representation of the node port
   */
  public Box2 getPortBounds(final NodePort p)
  {
    final Point2 location = p.getLocation();

    final Size size = getSize();
    final double width = size.getWidth();
    final double height = size.getHeight();

    final Point2 pos = getPosition();

    // The position picks the anchor within the box. With location (50,20), size 10x10 and position
    // (0.5,0.5) the box is (45,15,10,10); (0,0) puts the location at the top-left corner, (1,1) at
    // the bottom-right.
    return new Box2(
            location.getX() - width * pos.getX(),
            location.getY() - height * pos.getY(),
            width,
            height
    );
  }

  /**
   * Adds the label's bounds to the specified <code>Rectangle</code>.
   */
  public void addLabelBounds(final NodePort p, final Rectangle2D rect)
  {
    final Box2 b = p.getBoundsModel();

    // A rectangle with non-positive width counts as empty and is replaced by the label bounds,
    // even if its height is positive.
    if (rect.getWidth() <= 0)
    {
      rect.setFrame(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      return;
    }

    // Otherwise both opposite corners are added, growing the rectangle to the union.
    rect.add(b.getX(), b.getY());
    rect.add(b.getX() + b.getWidth(), b.getY() + b.getHeight());
  }
}
