package com.welneria.framework.gui.scroll;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A view of a scroll pane (the viewport or a header). Its renderer paints in content coordinates;
 * the view shows the part at its scroll offset and paints through its own offscreen buffer.
 *
 * When the view is scrolled along one axis only, the buffer content is shifted with copyArea and
 * only the uncovered strip is painted again.
 */
public abstract class BufferedView extends JComponent implements SwingConstants {

  private Painter renderer;
  private ScrollPane scrollManager;
  /**
   * Null until the first paint and reset on every size change, so the next paint builds a new
   * image at the new size.
   */
  private Image buffer;

  private TooltipProvider tooltipProvider;

  /**
   * Offset at the last paint; the difference to offset decides between copying the buffer and a
   * full repaint.
   */
  private Point lastOffset = new Point(0, 0);
  private Point offset = new Point(0, 0);

  private int fixedWidth, fixedHeight;

  public BufferedView(Painter renderer, ScrollPane scrollManager) {
    this.renderer = renderer;
    this.scrollManager = scrollManager;
    setBackground(Color.WHITE);
    // the view keeps its own offscreen image
    setDoubleBuffered(false);
  }

  public Painter getRenderer() {
    return renderer;
  }

  public ScrollPane getScrollManager() {
    return scrollManager;
  }

  /**
   * The painter's tooltips; mouse positions are handed over in content coordinates.
   */
  public void setTooltipProvider(TooltipProvider provider) {
    tooltipProvider = provider;
  }

  @Override
  public String getToolTipText(MouseEvent e) {
    if (tooltipProvider == null)
      return null;

    Point point = new Point(getOffsetX(), getOffsetY());
    point.translate(e.getX(), e.getY());
    return tooltipProvider.getToolTipText(point);
  }

  /**
   * Horizontal scroll offset of the shown part in content coordinates.
   */
  protected abstract int getOffsetX();

  /**
   * Vertical scroll offset of the shown part in content coordinates.
   */
  protected abstract int getOffsetY();

  /**
   * Repaints the whole buffer from the renderer, for content changes.
   */
  public void refresh() {
    if (buffer != null)
      drawFull((Graphics2D) getGraphics());

    repaint();
  }

  /**
   * Paints the given area of the view again from the renderer, for content changes limited to it.
   */
  public void repaintArea(Rectangle rect) {
    if (buffer != null) {
      Graphics2D g = (Graphics2D) getGraphics();
      drawView(g);
      drawClip(g, rect);
    }

    repaint(rect);
  }

  /**
   * Takes over the current scroll offset and repaints, also when no scroll event was fired.
   */
  public void updateOffset() {
    if (buffer != null)
      drawView((Graphics2D) getGraphics());

    repaint();
  }

  public void setFixedWidth(int width) {
    fixedWidth = width;
  }

  public void setFixedHeight(int height) {
    fixedHeight = height;
  }

  /**
   * A positive fixed size overrides the laid out size; the snapshot uses this to paint the whole
   * content, and zero restores the normal size.
   */
  @Override
  public int getWidth() {
    return fixedWidth > 0 ? fixedWidth : super.getWidth();
  }

  @Override
  public int getHeight() {
    return fixedHeight > 0 ? fixedHeight : super.getHeight();
  }

  /**
   * Paints the content directly into the given graphics, bypassing the buffer (used by the
   * snapshot of the scroll pane).
   */
  public void paintContent(Graphics2D g) {
    renderer.paintLayer(this, g);
  }

  /**
   * The buffer is brought up to date first; then only the clipped part is copied to the screen.
   */
  @Override
  public void paint(Graphics g) {
    drawView((Graphics2D) g);
    if (buffer == null)
      return;

    Rectangle rect = g.getClipBounds();
    if (rect == null)
      rect = new Rectangle(0, 0, getWidth(), getHeight());

    int x1 = rect.x, y1 = rect.y;
    int x2 = x1 + rect.width, y2 = y1 + rect.height;
    g.drawImage(buffer, x1, y1, x2, y2, x1, y1, x2, y2, this);
  }

  /**
   * Repaint requests go to the parent, so they merge with the repaints of the sibling views.
   */
  @Override
  public void repaint(long tm, int x, int y, int width, int height) {
    if (getParent() != null)
      getParent().repaint(tm, x + getX(), y + getY(), width, height);
    else
      super.repaint(tm, x, y, width, height);
  }

  @Override
  public void setBounds(int x, int y, int width, int height) {
    if (getWidth() != width || getHeight() != height)
      buffer = null;

    super.setBounds(x, y, width, height);
  }

  private void drawView(Graphics2D g) {
    offset.setLocation(getOffsetX(), getOffsetY());

    if (buffer == null) {
      createBuffer(g);
    } else {
      boolean x = offset.x != lastOffset.x;
      boolean y = offset.y != lastOffset.y;

      // one copyArea cannot shift the buffer along both axes
      if (x && y)
        drawFull(g);
      else if (x)
        scrollBuffer(lastOffset.x - offset.x, HORIZONTAL, g);
      else if (y)
        scrollBuffer(lastOffset.y - offset.y, VERTICAL, g);
    }

    lastOffset.setLocation(offset);
  }

  private void createBuffer(Graphics2D g) {
    if (getWidth() <= 0 || getHeight() <= 0)
      return;

    buffer = createImage(getWidth(), getHeight());
    if (buffer != null)
      drawFull(g);
  }

  private void drawFull(Graphics2D g) {
    drawClip(g, new Rectangle(0, 0, getWidth(), getHeight()));
  }

  private void drawClip(Graphics2D g, Rectangle rect) {
    Graphics2D g2 = bufferGraphics(g);
    if (g2 == null)
      return;

    try {
      g2.setClip(rect);
      // the renderer paints in content coordinates
      g2.translate(-offset.x, -offset.y);
      renderer.paintLayer(this, g2);
    } finally {
      g2.dispose();
    }
  }

  private Graphics2D bufferGraphics(Graphics2D g) {
    // without a source graphics (not displayable) nothing is painted
    if (buffer == null || g == null)
      return null;

    Graphics2D g2 = (Graphics2D) buffer.getGraphics();
    g2.setColor(g.getColor());
    g2.setFont(g.getFont());
    return g2;
  }

  /**
   * A positive amount means the view moved toward the origin, so the buffer content shifts right
   * or down and the strip at the leading edge is painted again.
   */
  private void scrollBuffer(int amount, int orientation, Graphics2D g) {
    int size = orientation == HORIZONTAL ? getWidth() : getHeight();

    // a shift as large as the view leaves nothing to reuse
    if (Math.abs(amount) >= size) {
      drawFull(g);
      return;
    }

    Graphics2D g2 = bufferGraphics(g);
    if (g2 == null)
      return;

    try {
      int abs = Math.abs(amount);
      int start = amount < 0 ? abs : 0;
      Rectangle copied = new Rectangle(0, 0, getWidth(), getHeight());
      Rectangle dirty = new Rectangle(0, 0, getWidth(), getHeight());

      if (orientation == HORIZONTAL) {
        copied.x += start;
        copied.width -= abs;
        dirty.x = amount > 0 ? 0 : getWidth() - abs;
        dirty.width = abs;
        g2.copyArea(copied.x, copied.y, copied.width, copied.height, amount, 0);
      } else {
        copied.y += start;
        copied.height -= abs;
        dirty.y = amount > 0 ? 0 : getHeight() - abs;
        dirty.height = abs;
        g2.copyArea(copied.x, copied.y, copied.width, copied.height, 0, amount);
      }

      // only the strip uncovered by the copy is handed to the renderer
      g2.setClip(dirty);
      g2.translate(-offset.x, -offset.y);
      renderer.paintLayer(this, g2);
    } finally {
      g2.dispose();
    }
  }
}
