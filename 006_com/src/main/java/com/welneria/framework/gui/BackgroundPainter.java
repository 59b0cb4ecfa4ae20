package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;

/**
 * Class that paints overlays that have negative layer offsets, below the components of their layer.
 */
class BackgroundPainter extends ComponentOverlay {

  /**
   * The client property key for the background painter of this layer.
   */
  private String layerKey;

  /**
   * Layer.
   */
  int layer;

  /**
   * The key to assign to a given layer.
   */
  static String keyForLayer(int layerNum) {
    // One key per layer, so each layer holds at most one background painter.
    return "backgroundPainter" + layerNum;
  }

  /**
   * Constructor.
   */
  public BackgroundPainter(JLayeredPane layeredPane, int layer) {
    // The target is the layered pane itself with offset 0, so the attach branch for background
    // painters picks this painter's layer.
    super(layeredPane, ComponentOverlay.DEFAULT_LAYER_OFFSET, 0);
    this.layer = layer;

    // Make a note in an easily retrievable spot, so other overlays at this layer know it exists already.
    this.layerKey = keyForLayer(layer);
    layeredPane.putClientProperty(layerKey, this);
  }

  /**
   * Makes the container report no children. See {@link ComponentOverlay#ncomponentsField}.
   *
   * @param parent The parent.
   * @return Number of children before the suspension.
   */
  private int suspendChildCount(Container parent) {
    if (parent == null) {
      return 0;
    }
    int childCount = parent.getComponentCount();
    try {
      // With the count at zero, paint draws only the container's own background and no children.
      ncomponentsField.set(parent, 0);
      return childCount;
    }
    catch (Exception ex) {
      // The count is not changed, so the caller restores the value it already has.
      return parent.getComponentCount();
    }
  }

  /**
   * Restores the child count. See {@link #suspendChildCount}.
   *
   * @param parent The parent.
   * @param count The number of children.
   */
  private void restoreChildCount(Container parent, int count) {
    if (parent == null) {
      return;
    }
    try {
      ncomponentsField.set(parent, count);
    }
    catch (Exception ex) {
    }
  }

  /**
   * Paints a child with graphics translated to its location.
   *
   * @param g The graphics, which is preclipped.
   * @param parent The parent component.
   * @param child The child component to paint.
   */
  private void paintChild(Graphics g, Component parent, JComponent child) {
    Graphics childGraphics = g.create(child.getX(), child.getY(), child.getWidth(), child.getHeight());
    paintComponentTree(childGraphics, child);
  }

  /**
   * Paints the backgrounds of opaque components in the tree, without their children.
   *
   * @param g The graphics, which is preclipped.
   * @param parent The component to paint.
   */
  private void paintComponentTree(Graphics g, JComponent parent) {
    if (parent.isOpaque()) {
      if (isFieldUnavailable()) {
        g.setColor(parent.getBackground());
        g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
      }
      else {
        // Buffering is turned off during the paint so it draws right into this clipped graphics.
        int suspendCount = suspendChildCount(parent);
        boolean wasDoubleBuffered = parent.isDoubleBuffered();
        if (wasDoubleBuffered) {
          parent.setDoubleBuffered(false);
        }
        parent.paint(g);
        if (wasDoubleBuffered) {
          parent.setDoubleBuffered(true);
        }
        // Must always follow the suspension, or the container would keep reporting no children.
        restoreChildCount(parent, suspendCount);
      }
    }
    for (Component child : parent.getComponents()) {
      if (child instanceof JComponent) {
        paintChild(g, parent, (JComponent) child);
      }
    }
  }

  /**
   * Sets all opaque components to be instead transparent.
   *
   * @param component The root of the component tree.
   * @return List of the changed components.
   */
  private List collectOpaque(Component component) {
    List components = new ArrayList();
    if (component.isOpaque() && component instanceof JComponent) {
      components.add(component);
      ((JComponent) component).setOpaque(false);
    }
    if (component instanceof Container) {
      Component[] children = ((Container) component).getComponents();
      for (Component child : children) {
        components.addAll(collectOpaque(child));
      }
    }
    return components;
  }

  /**
   * Sets all double-buffered components to be instead not double buffered.
   *
   * @param component The root of the component tree.
   * @return List of the changed components.
   */
  private List collectDoubleBuffered(Component component) {
    List components = new ArrayList();
    if (component.isDoubleBuffered() && component instanceof JComponent) {
      components.add(component);
      ((JComponent) component).setDoubleBuffered(false);
    }
    if (component instanceof Container) {
      Component[] children = ((Container) component).getComponents();
      for (Component child : children) {
        components.addAll(collectDoubleBuffered(child));
      }
    }
    return components;
  }

  /**
   * Paints the component transparent and unbuffered, then restores the flags.
   */
  private void paintWithFlags(Graphics g, JComponent component) {
    List cameos = collectOpaque(component);
    List buffereds = collectDoubleBuffered(component);
    component.paint(g);
    Iterator iter = cameos.iterator();
    while (iter.hasNext()) {
      ((JComponent) iter.next()).setOpaque(true);
    }
    iter = buffereds.iterator();
    while (iter.hasNext()) {
      ((JComponent) iter.next()).setDoubleBuffered(true);
    }
  }

  /**
   * Paints the backgrounds of the components in this layer, then the background overlays,
   * then the components in this layer without their backgrounds, all clipped to the overlays.
   * Disposes itself if no background overlay is showing.
   *
   * @param g The graphics for the entire layeredPane component.
   */
  @Override
  public void paint(Graphics g) {
    JLayeredPane pane = (JLayeredPane) getTarget();
    Component[] children = pane.getComponents();

    // Collect the showing background overlays of this layer and the components of this layer.
    Area bounds = new Area();
    List bgOverlays = new ArrayList();
    List childrenOfLayer = new ArrayList();
    // Walks from the back of the child array, so components of the layer come out bottom first.
    for (int i = children.length - 1; i >= 0; i--) {
      Component child = children[i];
      if (child instanceof OverlayPane) {
        OverlayPane childPanel = (OverlayPane) child;
        if (childPanel.isBackground()) {
          if (childPanel.getLayer() == layer) {
            if (childPanel.isShowing()) {
              bgOverlays.add(childPanel);
              bounds.add(new Area(childPanel.getBounds()));
            }
          }
        }
      }
      else if (pane.getLayer(children[i]) == layer && child instanceof JComponent) {
        childrenOfLayer.add(children[i]);
      }
    }
    if (bgOverlays.size() == 0) {
      // With no background overlays left at this layer, the painter removes itself and its client
      // property.
      this.dispose();
      return;
    }
    // All later painting is limited to the union of the background overlay areas.
    g.setClip(bounds);

    // Paint backgrounds of children in layer
    Iterator childrenIter = childrenOfLayer.iterator();
    while (childrenIter.hasNext()) {
      JComponent child = (JComponent) childrenIter.next();
      paintChild(g, pane, child);
    }

    // Paint all background overlays
    Iterator bgOverlaysIter = bgOverlays.iterator();
    while (bgOverlaysIter.hasNext()) {
      OverlayPane overlay = (OverlayPane) bgOverlaysIter.next();
      overlay.paint(g.create(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight()));
    }

    // Paint the children in layer again, transparent, over the overlays.
    childrenIter = childrenOfLayer.iterator();
    while (childrenIter.hasNext()) {
      JComponent child = (JComponent) childrenIter.next();
      // Drawn transparent, so only foreground content lands over the overlays; opacity and
      // buffering are restored after.
      paintWithFlags(g.create(child.getX(), child.getY(), child.getWidth(), child.getHeight()), child);
    }
  }

  /**
   * Clears the client property that marks this layer's painter.
   */
  @Override
  public void dispose() {
    // Cleared first, so a later negative offset overlay on this layer builds a new painter.
    getTarget().putClientProperty(layerKey, null);
    super.dispose();
  }

  /**
   * For debugging.
   */
  @Override
  public String toString() {
    return layerKey + " on " + getTarget();
  }
}
