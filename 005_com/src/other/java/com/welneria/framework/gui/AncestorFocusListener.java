/*
 * Requests focus for the component whenever an ancestor-added event arrives, which happens when
 * the component or an ancestor is added to a shown hierarchy.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class AncestorFocusListener implements AncestorListener {
  private boolean focusOnAdd;

  public AncestorFocusListener() {
    this(true);
  }

  public AncestorFocusListener(boolean focusOnAdd) {
    this.focusOnAdd = focusOnAdd;
  }

  @Override
  public void ancestorAdded(AncestorEvent event) {
    JComponent component = event.getComponent();
    component.requestFocusInWindow();
    // When true the listener detaches after the first event, so focus is requested once; when
    // false it requests focus again on every later event.
    if (this.focusOnAdd) {
      component.removeAncestorListener(this);
    }
  }

  @Override
  public void ancestorRemoved(AncestorEvent event) {
  }

  @Override
  public void ancestorMoved(AncestorEvent event) {
  }
}
