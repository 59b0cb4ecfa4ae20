package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * A component overlay paints over the top of one target component. Its painter is added to the
 * layered pane of the target's window, in a layer relative to the target's layer, and is kept
 * aligned with the visible part of the target.
 */
public abstract class ComponentOverlay {

  /**
   * Default layer offset.
   */
  public static final int DEFAULT_LAYER_OFFSET = 0;

  /**
   * The target component that is painted over.
   */
  JComponent target;

  /**
   * The painter.
   */
  private OverlayPane painter;

  /**
   * Cache for the target's parent; used to notice when the target component is added to a different parent.
   */
  private Container targetParent;

  /**
   * Class for dealing with events.
   */
  private OverlayListener listener;

  /**
   * The layer offset relative to the layer of the target (default is + 1).
   */
  int layerOffset;

  /**
   * The position index.
   */
  private int index;

  /**
   * The rectangle for the bounds of the overlay, relative to the target; null for the whole target.
   */
  private Rectangle bounds;

  /**
   * The reflective access to {@code Container.ncomponents}, or null if it could not be obtained.
   */
  static Field ncomponentsField;

  /**
   * Offset of the visible part of the overlay bounds, relative to the target.
   */
  Point offset = new Point(0, 0);

  /**
   * Locate the field immediately when loaded.
   */
  static {
    try {
      // Reading the private child count lets the background painter hide a container's children
      // while it paints only that container.
      ncomponentsField = Container.class.getDeclaredField("ncomponents");
      ncomponentsField.setAccessible(true);
    }
    catch (Exception ex) {
      // With no access, backgrounds are filled with the background color instead; see
      // isFieldUnavailable.
      ncomponentsField = null;
    }
  }

  /**
   * Constructor.
   *
   * @param target The target.
   */
  public ComponentOverlay(JComponent target) {
    // The default places the painter one layer above the target's layer.
    this(target, DEFAULT_LAYER_OFFSET + 1);
  }

  /**
   * Constructor.
   *
   * @param target The target.
   * @param layerOffset The layer that will be used relative to the target component.
   */
  public ComponentOverlay(JComponent target, int layerOffset) {
    this(target, layerOffset, 0);
  }

  /**
   * Constructor.
   *
   * @param target The target.
   * @param layerOffset The layer that will be used relative to the target component.
   * @param index The index
   */
  public ComponentOverlay(JComponent target, int layerOffset, int index) {
    this.target = target;
    this.layerOffset = layerOffset;
    this.index = index;
    this.bounds = null; // bounds default to all encompassing
    // Cached now so attach can move the component listener when the target changes parent.
    this.targetParent = target.getParent();
    this.painter = new OverlayPane(this);
    this.listener = new OverlayListener(this);
    // Hierarchy, move/resize and property events all lead back to attach or updateBounds, keeping
    // the painter aligned.
    this.target.addHierarchyListener(listener);
    this.target.addComponentListener(listener);
    this.target.addPropertyChangeListener(listener);
    // Attaches at once if the target is already in a window; otherwise the hierarchy listener
    // attaches it later.
    attach();
  }

  /**
   * Sets the tooltip.
   *
   * @param tip The tooltip text.
   */
  public void setToolTip(String tip) {
    painter.setToolTipText(tip);
  }

  /**
   * Returns tool tip.
   *
   * @return The tooltip.
   */
  public String getToolTip() {
    return painter.getToolTipText();
  }

  /**
   * Returns tooltip based on event. The default implementation
   * calls {@link #getToolTip()}.
   *
   * @param ev Mouse event.
   * @return The tooltip text.
   */
  public String getToolTipForEvent(MouseEvent ev) {
    return getToolTip();
  }

  /**
   * Sets the visibility of the painter.
   *
   * @param isVisible True if visible.
   */
  public void setVisible(boolean isVisible) {
    painter.setVisible(isVisible);
  }

  /**
   * If the target is attached to a window now, then attach the painter to its layered pane,
   * otherwise remove the painter.
   */
  protected void attach() {
    // Only windows with a root pane have a layered pane; any other case, including no window,
    // detaches the painter.
    Window targetWindow = SwingUtilities.getWindowAncestor(target);
    if (targetWindow instanceof RootPaneContainer) {

      // Set up for top level window.
      JLayeredPane layeredPane = ((RootPaneContainer) targetWindow).getLayeredPane();
      Component layeredComponent = target;
      int layer = JLayeredPane.DRAG_LAYER;

      // Background painter uses its own layer.
      if (this instanceof BackgroundPainter) {
        // A background painter covers the whole layered pane, so it takes the layer it serves and
        // not one derived from a target.
        layer = ((BackgroundPainter) this).layer;
        painter.setLayer(layer);
      }

      // Top-level layered pane.
      else if (layeredComponent == layeredPane) {
        // A target that is the layered pane itself has no layer beneath it, so the drag layer is
        // used.
        painter.setLayer(layer);
      }

      // Client-level component.
      else {

        // Find parent component of target in layered pane.
        while (layeredComponent.getParent() != layeredPane) {
          // Ends only if the target really sits inside this layered pane; the window ancestor
          // check above makes that so.
          layeredComponent = layeredComponent.getParent();
        }

        // The layer is relative to the layer beneath the target component.
        int baseLayer = layeredPane.getLayer(layeredComponent);
        // For example, a target on layer 100 with offset 1 is painted on layer 101, and with
        // offset -1 on layer 99.
        layer = baseLayer + layerOffset;

        // A background painter for the base layer is attached on demand.
        if (layerOffset < 0) {
          // Negative offsets need the per-layer background painter to draw them beneath the
          // components of the base layer; only one is made per layer.
          if ((BackgroundPainter) layeredPane.getClientProperty(BackgroundPainter.keyForLayer(baseLayer)) == null) {
            new BackgroundPainter(layeredPane, baseLayer);
          }
        }
        // The stored layer is the base layer, which BackgroundPainter uses to find the overlays it
        // must paint.
        painter.setLayer(baseLayer); // set to layer of component below
      }

      // Add painter to the layered pane.
      layeredPane.add(painter, layer, index);
    }

    // If no longer in a live window.
    else {

      // Remove painter from container, if there
      Container painterParent = painter.getParent();
      if (painterParent != null) {
        // Dropping the painter when the window goes away stops it from keeping a stale window.
        painterParent.remove(painter);
      }
    }

    // The target could have been moved from one parent to another.
    // This code makes sure we listen for events on the correct target parent.
    if (targetParent != null) {
      // Listener moves from old to new parent, so parent resizes and scrolls keep updating the
      // bounds.
      targetParent.removeComponentListener(listener);
    }
    targetParent = target.getParent();
    if (targetParent != null) {
      targetParent.addComponentListener(listener);
    }

    // Set bounds and visibility of the painter.
    updateBounds();
  }

  /**
   * Places the painter over the visible part of the overlay bounds.
   */
  protected void updateBounds() {
    Container painterParent = painter.getParent();
    if (painterParent != null) {

      // The target's visible area, relative to the target.
      Rectangle targetVisibleRectangle = computeVisibleRect(getTarget());

      // The overlay bounds, relative to the target.
      Rectangle painterRectangleActual = getBounds();
      // The offset starts at the top left of the overlay bounds and is pushed by any clipped part,
      // so painting stays anchored to the bounds.
      offset.x = painterRectangleActual.x;
      offset.y = painterRectangleActual.y;

      // The intersection of these two rectangles is the area the painter covers.
      Rectangle allRect = painterRectangleActual.intersection(targetVisibleRectangle);

      // Adjust offset for any part of the bounds hidden to the left
      if (painterRectangleActual.x < targetVisibleRectangle.x) {
        // For example, bounds at x 0 with visible area starting at x 30 give offset 30, and the
        // painter shifts its drawing 30 pixels left.
        offset.x += (targetVisibleRectangle.x - painterRectangleActual.x);
      }

      // Adjust offset for any part of the bounds hidden above.
      if (painterRectangleActual.y < targetVisibleRectangle.y) {
        offset.y += (targetVisibleRectangle.y - painterRectangleActual.y);
      }

      // Convert the new target rectangle offset to the layered pane.
      Point start = SwingUtilities.convertPoint(target, allRect.x, allRect.y, painterParent);

      // Set bounds and size.
      if (allRect.width > 0 && allRect.height > 0) {
        applyBounds(start.x, start.y, allRect.width, allRect.height);
        this.setVisible(true);
      }
      else {
        // Nothing visible, so the painter is hidden and never left with zero or negative size.
        this.setVisible(false);
      }
    }

    painter.revalidate();
    painter.repaint();
  }

  /**
   * Computes the visible rect of the target. If the target reports itself as fully visible,
   * the visible rect of its parent is used instead, converted to the target's coordinates.
   */
  private Rectangle computeVisibleRect(JComponent target) {
    Rectangle targetVisibleRectangle = target.getVisibleRect();
    // A full visible rect may only mean the target is not clipped itself, so the parent's visible
    // area is used to catch clipping from a scrolling parent.
    if (targetVisibleRectangle.x == 0 && targetVisibleRectangle.y == 0
      && targetVisibleRectangle.width == target.getWidth()
      && targetVisibleRectangle.height == target.getHeight()) {
      Container parent = target.getParent();
      if (parent instanceof JComponent) {
        targetVisibleRectangle = ((JComponent) parent).getVisibleRect();
        // Shifts the parent rect into target coordinates.
        targetVisibleRectangle.x -= target.getX();
        targetVisibleRectangle.y -= target.getY();
      }
    }
    return targetVisibleRectangle;
  }

  /**
   * Sets the bounds of the overlay, relative to the target.
   *
   * @param x The distance from the left edge of the target.
   * @param y The distance from the top edge of the target.
   * @param width The width.
   * @param height The height.
   */
  public void setBounds(int x, int y, int width, int height) {
    if (bounds == null) {
      // The first call makes a new rectangle, so getBounds stops following the target's size from
      // here on.
      bounds = new Rectangle(x, y, width, height);
    }
    else {
      bounds.setBounds(x, y, width, height);
    }
    updateBounds();
  }

  /**
   * Sets bounds according to rectangle.
   *
   * @param boundsRect The bounds.
   */
  public void setBounds(Rectangle boundsRect) {
    if (bounds == null) {
      // Keeps the caller's rectangle itself, so later changes to it by the caller alter the
      // overlay bounds.
      bounds = boundsRect;
    }
    else {
      bounds.setBounds(boundsRect);
    }
    updateBounds();
  }

  /**
   * Returns the overlay bounds, relative to the target.
   *
   * @return The overlay bounds.
   */
  protected Rectangle getBounds() {
    return (bounds == null)
      ? new Rectangle(0, 0, getTarget().getWidth(), getTarget().getHeight()) // Bounds default to all
      : bounds;  // Bounds changed
  }

  /**
   * Applies location and size to the painter.
   */
  private void applyBounds(int x, int y, int width, int height) {
    painter.setLocation(x, y);
    painter.setSize(width, height);
    repaint();
  }

  /**
   * Returns the target component.
   *
   * @return The target component.
   */
  protected JComponent getTarget() {
    return target;
  }

  /**
   * Returns the painter component that lives in the layered pane.
   *
   * @return The painter.
   */
  protected JComponent getPainter() {
    return painter;
  }

  /**
   * Repaints the target and the painter.
   */
  public void repaint() {
    this.target.repaint();
    painter.repaint();
  }

  /**
   * Removes listeners and the painter, and releases the target.
   */
  public void dispose() {
    target.removeHierarchyListener(listener);
    target.removeComponentListener(listener);
    target.removePropertyChangeListener(listener);
    if (targetParent != null) {
      targetParent.removeComponentListener(listener);
    }
    Container painterContainer = painter.getParent();
    if (painterContainer != null) {
      Rectangle bounds = painter.getBounds();
      // The bounds are read before removal so the uncovered area of the old parent can be
      // repainted.
      painterContainer.remove(painter);
      painterContainer.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    target.repaint();
    // After this the overlay may not be used again; calls that reach the target will fail.
    target = null;
  }

  /**
   * Painting method for subclasses.
   *
   * @param g The graphic.
   */
  public abstract void paint(Graphics g);

  /**
   * For debugging.
   */
  @Override
  public String toString() {
    return super.toString() + " on " + getTarget();
  }

  static boolean isFieldUnavailable() {
    return ncomponentsField == null;
  }
}
