/*
 * Checked exception holding a user-facing message and the input component that failed, so a caller
 * can point at that component.
 */
package com.zendeno.frontend.filter.value.editor;

import javax.swing.JComponent;

public class ValidationException extends Exception {
  private JComponent component;

  public ValidationException(String message, JComponent component) {
    super(message);
    this.component = component;
  }

  public JComponent getComponent() {
    return component;
  }
}
