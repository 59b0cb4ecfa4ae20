/*
 * Holds rectangular shapes that paint themselves onto a Graphics2D through the Painter contract.
 * Each concrete shape keeps its position and size in the shared x, y, width and height fields, set
 * through setBounds before painting. ShapeWrapper instead forwards painting and bounds to
 * whichever Painter it currently holds. HighlightShape draws a frame plus one divider line, and
 * BorderedIcon draws a filled, outlined box with an optional inner box inset by padding; it also
 * works as a Swing Icon whose size is its bounds.
 */
package graphml.style;

import app.canvas.LineStyle;
import app.canvas.Painter;
import app.geom.Padding;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import javax.swing.Icon;

abstract class BoundedShape implements Painter {
  protected double x, y;
  protected double width, height;

  /**
   * Only the size is rounded up, so a 10.2 by 4.5 request stores 11 by 5, while x and y keep their
   * fractions until getBounds or paint truncates them.
   */
  public void setBounds(double x, double y, double width, double height) {
    this.x      = x;
    this.y      = y;
    this.width  = Math.ceil(width);
    this.height = Math.ceil(height);
  }

  @Override
  public Rectangle getBounds() {
    // The int casts truncate rather than round, so x = 3.7 with width 11.0 yields a rectangle
    // starting at 3 and 11 wide.
    return (new Rectangle((int) x, (int) y, (int) width, (int) height));
  }



  /**
   * Lets the painted content be swapped through setChild without changing which Painter object
   * callers hold.
   */
  static class ShapeWrapper implements Painter {
    private Painter child;

    public Painter getChild() {
      return child;
    }

    public void setChild(Painter painter) {
      this.child = painter;
    }

    @Override
    public void paint(Graphics2D g2d) {
      if (null != child) {
        child.paint(g2d);
      }
    }

    @Override
    public Rectangle getBounds() {
      // With no child this reports an empty rectangle at the origin, matching paint, which then
      // draws nothing.
      return (null != child)? child.getBounds() : new Rectangle();
    }
  }


  /**
   * Draws a translucent green frame over its bounds plus one divider line at the inset distance,
   * vertical or horizontal depending on the highlighted flag.
   */
  static class HighlightShape extends BoundedShape {
    private double inset;
    private boolean highlighted;

    private Color highlightColor = new Color(0, 222, 0, 192);
    private Stroke highlightStroke = new BasicStroke(2.0f);

    @Override
    public void paint(Graphics2D g2d) {
      g2d.setColor(highlightColor);
      g2d.setStroke(highlightStroke);

      int x1 = (int) x;
      int y1 = (int) y;
      int x2 = (int) width;
      int y2 = (int) height;
      int inset = (int) getInset();

      // drawRect takes a width and height, so x2 and y2 hold the size here, not far corner
      // coordinates.
      g2d.drawRect(x1, y1, x2, y2);

      // With x = 10, y = 20, width 50, height 30 and inset 5, the highlighted case draws a
      // vertical line from (15, 20) to (15, 50), and otherwise a horizontal line from (10, 25) to
      // (60, 25).
      if (isHighlighted()) {
        g2d.drawLine(x1 + inset, y1, x1 + inset, y1 + y2);
      } else {
        g2d.drawLine(x1, y1 + inset, x1 + x2, y1 + inset);
      }
    }

    public double getInset() {
        return inset;
    }

    public void setInset(double inset) {
        this.inset = inset;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
  }


  static class BorderedIcon extends BoundedShape implements Icon {
    private Stroke borderStroke;
    private Color borderColor;
    private Color fillColor;

    private Padding padding = new Padding(0.0, 0.0, 0.0, 0.0);

    /**
     * Defaults give a dark green outline over a translucent green fill. Because padding starts at
     * zero, a shape with positive size paints an inner box that coincides with the outer one.
     */
    public BorderedIcon() {
      borderStroke = LineStyle.DEFAULT;
      borderColor = new Color(0, 128, 0);
      fillColor = new Color(0, 196, 0, 64);
    }

    @Override
    public void paint(Graphics2D g2d) {
      if (null != borderStroke) {
        g2d.setStroke(borderStroke);
      }
      // Passing a null component leaves the horizontal offset at zero, so the painter path draws
      // exactly at the stored x and y.
      paintIcon(null, g2d, (int) x, (int) y);
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
      int adj = 0;
      int diff = 0;
      if (null != component) {
        adj = (component.getWidth() - 2);
      }
      // Centers the box horizontally inside a wider host component: a component 52 wide gives adj
      // = 50, and for a 30 wide icon diff = (50 - 30) / 2 = 10.
      if (adj > getIconWidth()) {
        diff = (adj - getIconWidth()) / 2;
      }

      // The fill is painted before the outline so the border stays on top of it.
      if (null != fillColor) { // fill the shape:
        graphics.setColor(fillColor);
        graphics.fillRect(x + diff, y, (int) width, (int) height);
      }

      if (null != borderColor) { // outline the shape:
        graphics.setColor(borderColor);
        graphics.drawRect(x + diff, y, (int) width, (int) height);
      }

      // The inner box is drawn only if the padding leaves a positive size; with width 30 and left
      // and right padding of 4 each, it is 22 wide and starts 4 pixels in.
      if (null != padding && padding.top + padding.bottom < height && padding.left + padding.right < width) {
        if (null != fillColor) { // fill the shape:
          graphics.setColor(fillColor);
          graphics.fillRect((int) (x + diff + padding.left),
                            (int) (y + padding.top),
                            (int) (width - padding.left - padding.right),
                            (int) (height - padding.top - padding.bottom));
        }

        if (null != borderColor) { // outline the shape:
          graphics.setColor(borderColor);
          graphics.drawRect((int) (x + diff + padding.left),
                            (int) (y + padding.top),
                            (int) (width - padding.left - padding.right),
                            (int) (height - padding.top - padding.bottom));
        }
      }
    }

    @Override
    public int getIconWidth() {
      return (int) width;
    }

    @Override
    public int getIconHeight() {
      return (int) height;
    }

    public Stroke getBorderStroke() {
        return borderStroke;
    }

    public void setBorderStroke(Stroke borderStroke) {
        this.borderStroke = borderStroke;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }
  }

}
