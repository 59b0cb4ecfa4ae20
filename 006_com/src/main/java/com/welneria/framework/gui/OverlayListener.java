package com.welneria.framework.gui;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listens to the target of a ComponentOverlay (and to the target's parent): hierarchy changes
 * lead back to attach, move/resize/visibility and property changes to updateBounds.
 */
class OverlayListener implements HierarchyListener, ComponentListener, PropertyChangeListener {

  private final ComponentOverlay overlay;

  OverlayListener(ComponentOverlay overlay) {
    this.overlay = overlay;
  }

  public void hierarchyChanged(HierarchyEvent e) {
    // A new parent or window (or a window made displayable) needs the painter moved to the
    // matching layered pane; a mere showing change only needs new bounds.
    if ((e.getChangeFlags() & (HierarchyEvent.PARENT_CHANGED | HierarchyEvent.DISPLAYABILITY_CHANGED)) != 0) {
      overlay.attach();
    } else {
      overlay.updateBounds();
    }
  }

  public void componentResized(ComponentEvent e) {
    overlay.updateBounds();
  }

  public void componentMoved(ComponentEvent e) {
    overlay.updateBounds();
  }

  public void componentShown(ComponentEvent e) {
    overlay.updateBounds();
  }

  public void componentHidden(ComponentEvent e) {
    overlay.updateBounds();
  }

  public void propertyChange(PropertyChangeEvent evt) {
    overlay.updateBounds();
  }
}
