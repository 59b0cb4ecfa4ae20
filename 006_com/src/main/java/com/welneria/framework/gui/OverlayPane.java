package com.welneria.framework.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

/**
 * The pane which holds the overlay's graphics.
 */
class OverlayPane extends JComponent {

  /**
   * The layer of the component below the overlay.
   */
  private int layer;

  /**
   * Owner.
   */
  final ComponentOverlay owner;

  /**
   * Constructor.
   *
   * @param owner the owner of the pane.
   */
  OverlayPane(ComponentOverlay owner) {
    this.owner = owner;
  }

  /**
   * Returns the target component.
   *
   * @return The target.
   */
  public JComponent getTarget() {
    return owner.getTarget();
  }

  /**
   * Sets the layer of this pane. This just keeps a reference and has no effect directly.
   *
   * @param layer The layer.
   */
  public void setLayer(int layer) {
    // Read by BackgroundPainter to match this pane to its layer; it does not move the pane.
    this.layer = layer;
  }

  /**
   * Returns the layer.
   *
   * @return The layer of the component.
   */
  public int getLayer() {
    return layer;
  }

  /**
   * Indicates whether the pane is a background pane.
   */
  public boolean isBackground() {
    // Panes with a negative layer offset are drawn by the layer's BackgroundPainter.
    return owner.layerOffset < 0;
  }

  /**
   * Paints the overlay, translated by the owner's offset.
   *
   * @param g Graphics to paint on.
   */
  @Override
  public void paint(Graphics g) {
    // Skips painting while the target is not on screen.
    if (!owner.target.isShowing()) {
      return;
    }
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();
    try {
      // Shifts drawing so that the owner paints in overlay bounds coordinates even when its top or
      // left edge is clipped.
      g2d.translate(-owner.offset.x, -owner.offset.y);
      owner.paint(g);
    }
    finally {
      // Restored even if the owner throws, so the shared graphics is not left moved.
      g2d.setTransform(oldTransform);
    }
  }

  /**
   * Returns the tooltip text. This delegates to the overlay.
   *
   * @param ev The event.
   * @return The tooltip for that event.
   */
  @Override
  public String getToolTipText(MouseEvent ev) {
    return owner.getToolTipForEvent(ev);
  }

  /**
   * For debugging.
   *
   * @return Identifier for debugging.
   */
  @Override
  public String toString() {
    return "Painter for " + owner;
  }
}
