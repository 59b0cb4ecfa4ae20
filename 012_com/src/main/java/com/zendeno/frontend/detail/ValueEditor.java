/*
 * Declares an editor that gets and sets a value of type E and exposes its component.
 */
package com.zendeno.frontend.detail;

import javax.swing.JComponent;

public interface ValueEditor<E> {
  // --- PUBLIC METHODS ---------------------------------------

  E getValue();

  void setValue(E value);

  JComponent getComponent();
}
