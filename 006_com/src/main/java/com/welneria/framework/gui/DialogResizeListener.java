package com.welneria.framework.gui;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class DialogResizeListener extends ComponentAdapter {
  /**
   * Reapplies the initial bounds while the dialog is not yet activated.
   */
  final OkCancelDialog owner;

  DialogResizeListener(OkCancelDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void componentResized(ComponentEvent e) {
    if (owner.boundsPending) {
      // The dialog has not been activated yet, and there's been
      // a resize event
      Rectangle parentBounds = owner.computeBounds();
      // Only growth in either direction reapplies the bounds; a shrink leaves the current bounds
      // as they are.
      if (parentBounds.getWidth() > owner.initialBounds.getWidth() ||
          parentBounds.getHeight() > owner.initialBounds.getHeight()) {
        // Apply the bounds again if they have grown
        owner.setBounds(parentBounds);
      }
    }
  }
}
