/*
 * Base for the panel's views. The painter draws into an offscreen image the size of the view, and
 * paint copies the clip area of that image to the screen. Before each paint, the scroll position
 * from the subclass's getViewX and getViewY is compared with the previous one to choose between a
 * full redraw and a partial update. The painter always works in content coordinates, because
 * drawing translates by minus the scroll position. A resize drops the image, so the next paint
 * rebuilds it.
 */
package com.nortatec;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * View component of a scroll panel. Paints through an offscreen buffer.
 *
 * When the view is scrolled along one axis, the buffer content is shifted with the 'copyarea'
 * graphics call and only the uncovered strip is painted again.
 */
public abstract class ViewComponent extends JComponent implements SwingConstants
{
  private Painter painter;
  private ScrollPanel scrollPane;
  private Image buffer = null;

  private TooltipProvider tooltipProvider;

  /**
   * Scroll position at the last buffer update.
   */
  private Point lastPosition = new Point(0, 0);
  /**
   * Current scroll position, refreshed by drawView and used for tooltips.
   */
  private Point position = new Point(0, 0);

  /**
   * Positive values override the real size in getWidth and getHeight; zero or less means the real
   * size is used.
   */
  private int fixedWidth, fixedHeight;

  /**
   * constructor
   * @param painter painter to paint the view
   * @param scrollPane scroll pane using this view
   */
  public ViewComponent(Painter painter, ScrollPanel scrollPane)
  {
    this.painter = painter;
    this.scrollPane = scrollPane;
    setBackground(Color.white);
    // Swing double buffering is off; painting goes through the view's own image.
    setDoubleBuffered(false);
  }

  /**
   * set provider of tooltip text
   * @param provider tooltip provider object
   */
  public void setTooltipProvider(TooltipProvider provider)
  {
	tooltipProvider = provider;  
  }
  
  public ScrollPanel getScrollPane()
  {
    return scrollPane;
  }
  
  public String getToolTipText(MouseEvent e)
  {
    if(tooltipProvider != null)
    {
      // Example: a mouse at (10, 5) with position (200, 40) asks for the text at content point
      // (210, 45).
      Point point = new Point(position);
      point.translate(e.getX(), e.getY());
      return tooltipProvider.getTooltipText(point);
    }
    return null;
  }

  /**
  repaint requests go to the parent, translated to its coordinates
  */
  public void repaint(long tm, int x, int y, int width, int height)
  {
    Container parent = getParent();
    if(parent != null)
    {
      parent.repaint(tm, x + getX(), y + getY(), width, height);
    }
    else super.repaint(tm, x, y, width, height);
  }

  public void setFixedWidth(int width)
  {
    fixedWidth = width;
  }

  public void setFixedHeight(int height)
  {
    fixedHeight = height;
  }

  public int getWidth()
  {
    if(fixedWidth > 0)
    {
      return fixedWidth;
    }
    else
    {
      return super.getWidth();
    }
  }

  public int getHeight()
  {
    if(fixedHeight > 0)
    {
      return fixedHeight;
    }
    else
    {
      return super.getHeight();
    }
  }

  /**
   * paints the content directly into the given graphics, bypassing the buffer
   * (used by the snapshot of the scroll panel)
   */
  public void paintContent(Graphics2D g)
  {
    painter.paintView(this, g);
  }

  public void paint(Graphics g){
    // Brings the buffer up to date first, then copies only the clip rectangle, at the same
    // coordinates, to the screen.
    drawView((Graphics2D)g);
    Rectangle rect = g.getClipBounds();
    int x1 = rect.x, y1 = rect.y;
    int x2 = x1 + rect.width, y2 = y1 + rect.height;
    g.drawImage(buffer, x1, y1, x2, y2, x1, y1, x2, y2, this);
  }

  public void repaintRegion(Rectangle rect)
  {
    // Without a buffer nothing is drawn; the first paint builds the whole image.
    if(buffer == null)
      return;

    Graphics2D g = (Graphics2D)getGraphics();
    // drawView first catches up with any scroll change, so the region is drawn at the current
    // position.
    drawView(g);
    drawClip(g, rect);
    repaint(rect);
  }

  public void refreshBuffer()
  {
    if(buffer != null)
    {
      drawFull((Graphics2D)getGraphics());
    }
    repaint();
  }

  public void setBounds(int x, int y, int width, int height)
  {
    // Compares against getWidth and getHeight, which return the fixed sizes when set.
    boolean resized = getWidth() != width || getHeight() != height;
 
    if(resized)
    {
      buffer = null;
    }  
    super.setBounds(x, y, width, height);
  }

  protected abstract int getViewY();
  protected abstract int getViewX();

  protected Painter getPainter()
  {
    return painter;
  }
  
  // private methods

  private void drawView(Graphics2D g)
  {
    position.setLocation(getViewX(), getViewY());
    if(buffer == null)
    {
      createBuffer(g);
    }
    else
    {
      // Example: position (0, 40) after (0, 0) changes only y, so the buffer shifts by -40
      // vertically.
      boolean x = position.x != lastPosition.x;
      boolean y = position.y != lastPosition.y;

      if(x && y)
      {
        drawFull(g);
      }
      else if(x)
      {
    	  scrollBuffer(lastPosition.x - position.x, HORIZONTAL, g);
        
      }  
      else if(y)
      {
        scrollBuffer(lastPosition.y - position.y, VERTICAL, g);
      }  
    }
    // Stored after every update, so the next call measures only new movement.
    lastPosition.setLocation(position);
  }

  private void createBuffer(Graphics2D g)
  {
    buffer = createImage(getWidth(), getHeight());
    drawFull(g);
  }

  private void drawFull(Graphics2D g)
  {
    drawClip(g, new Rectangle(0, 0, getWidth(), getHeight()));
  }

  private void drawClip(Graphics2D g, Rectangle rect)
  {
    Graphics2D g2 = bufferGraphics(g);
    if(g2 == null)
      return;
    // The clip is set in view coordinates before the translation, so the painter sees it in
    // content coordinates. With position (100, 40), a clip of (0, 0, 300, 200) reaches the painter
    // as (100, 40, 300, 200).
    g2.setClip(rect);
    g2.translate(-position.x, -position.y);
    try
    {
      painter.paintView(this, g2);
    }
    finally
    {
      // Disposed even when the painter throws.
      g2.dispose();
    }
  }

  private Graphics2D bufferGraphics(Graphics2D g)
  {
    Graphics2D g2 = (Graphics2D)buffer.getGraphics();
    // A null source graphics, such as the result of getGraphics on a view that is not yet
    // displayable, means nothing is drawn.
    if(g != null)
    {
      g2.setColor(g.getColor());
      g2.setFont(g.getFont());
      return g2;
    }
    else return null;
  }

  /**
   * amount is the previous position minus the current one, so scrolling forward gives a negative
   * amount and moves the pixels back.
   */
  private void scrollBuffer(int amount, int orientation, Graphics2D g)
  {
    int size = axisSize(orientation);
    // A jump at least as large as the view leaves nothing to reuse, so everything is redrawn.
    if(Math.abs(amount) >= size)
    {
      drawFull(g);
      return;
    }
    int dx = axisOffset(amount, orientation, HORIZONTAL);
    int dy = axisOffset(amount, orientation, VERTICAL);
    Graphics2D g2 = bufferGraphics(g);

    try
    {
      // Example: width 400 and amount -30 copy x 30 to 400 left by 30, then repaint only the strip
      // from x 370 to 400.
      Rectangle rect =copiedArea(amount, orientation);
      g2.copyArea(rect.x, rect.y, rect.width, rect.height, dx, dy);
      g2.setClip(dirtyRect(amount, orientation));
      
      g2.translate(-position.x, -position.y);
      painter.paintView(this, g2);
    }
    finally
    {
      g2.dispose();
    }
  }

  private int axisOffset(int amount, int orientation, int axis)
  {
    return orientation == axis ? amount : 0;
  }

  private Rectangle copiedArea(int amount, int orientation)
  {
    int abs = Math.abs(amount);
    // For a negative amount the kept part starts abs pixels in; for a positive amount it starts at
    // 0 and moves forward.
    int sx = amount < 0 ? abs : 0;
    Rectangle rect = new Rectangle(0, 0, getWidth(), getHeight());
    if(orientation == HORIZONTAL)
    {
      rect.x += sx;
      rect.width -= abs;
    }  
    else if(orientation == VERTICAL)
    {
      rect.y += sx;
      rect.height -= abs;
    }
    return rect;
  }

  private Rectangle dirtyRect(int amount, int orientation)
  {
    int abs = Math.abs(amount);
    Rectangle rect = new Rectangle(0,0,0,0);
    if(orientation == HORIZONTAL)
    {
      // The uncovered strip is at the leading edge for a positive amount and at the trailing edge
      // for a negative one.
      rect.x = amount > 0 ? 0 : getWidth() - abs;
      rect.width = abs;
      rect.height = getHeight();
    }
    else if(orientation == VERTICAL)
    {
      rect.y = amount > 0 ? 0 : getHeight() - abs;
      rect.height = abs;
      rect.width = getWidth();
    }
    return rect;
  }

  private int axisSize(int orientation)
  {
    switch(orientation)
    {
      case HORIZONTAL:
        return getWidth();
      case VERTICAL:
        return getHeight();
      default:
        return invalidConstant(orientation);
    }
  }

  /**
   * Always throws; the int return lets axisSize use it in a return.
   */
  private int invalidConstant(int value)
  {
    throw new RuntimeException(new StringBuffer("invalid constant: ").append(value).toString());
  }
}
