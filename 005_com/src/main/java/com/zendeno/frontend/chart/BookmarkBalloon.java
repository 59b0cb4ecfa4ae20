/*
 * Balloon tooltip placed directly on the window's layered pane rather than in a separate popup.
 * show sizes the balloon, offsets it so the shape's hot spot lands on the requested point,
 * converts that point into root-pane coordinates and adds the balloon to the palette layer. hide
 * removes it and repaints the area it covered, using the anchor kept from show. addBookmark
 * appends a labelled comment to the content panel.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.tooltip.ArrowBalloonShape;
import com.welneria.framework.gui.tooltip.BalloonTooltip;
import com.jidesoft.tooltip.BalloonShape;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class BookmarkBalloon extends BalloonTooltip {
  private Component anchor;

  public BookmarkBalloon(JPanel content) {
    super(content);
  }

  @Override
  protected void configureShape(ArrowBalloonShape shape) {
    super.configureShape(shape);
    // Pointer side value applied on top of the base shape setup; setArrowPosition can change it
    // later.
    shape.setPointerSide(4);
  }

  public ArrowBalloonShape getArrowBalloonShape() {
    return (ArrowBalloonShape) super.getBalloonShape();
  }

  public void setArrowPosition(int position) {
    getArrowBalloonShape().setPointerSide(position);
  }

  @Override
  public void hide() {
    JRootPane rootPane = findRootPane(this);
    if (rootPane != null) {
      Point location = getLocation();
      rootPane.getLayeredPane().remove(this);
      rootPane.repaint(new Rectangle(SwingUtilities.convertPoint(anchor, location, rootPane), getSize()));
    }
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public void show(Component anchor, int x, int y) {
    this.anchor = anchor;
    // Size must be set first because the hot spot is computed from it; a hot spot of (10, 30)
    // shown at x=100, y=50 puts the top-left corner at (90, 20).
    setSize(getPreferredSize());
    Point hotSpot = getBalloonShape().getHotSpot(getSize());
    int leftX = x - hotSpot.x;
    int topY = y - hotSpot.y;
    Point point = new Point(leftX, topY);
    JRootPane rootPane = findRootPane(anchor);
    point = SwingUtilities.convertPoint(anchor, point, rootPane);
    rootPane.getLayeredPane().add(this, JLayeredPane.PALETTE_LAYER);
    setLocation(point);
  }

  private JRootPane findRootPane(Component component) {
    return (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, component);
  }

  public void addBookmark(String comment) {
    // Content must be a JPanel; the constraint strings go to its layout manager.
    JPanel contentBox = (JPanel) getContent();
    contentBox.add(SwingLafUtils.emphasize(new JLabel(FrontendMessages.getMessage("bookmark.label"))), "newline unrel, wrap");
    contentBox.add(new MessageLabel(comment), "growx, wrap");
  }

  @Override
  public BalloonShape getBalloonShape() {
    return getArrowBalloonShape();
  }
}
