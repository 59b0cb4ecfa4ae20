package com.welneria.framework.gui.toolbar;

import javax.swing.AbstractButton;

/**
 * Provides buttons for a tool bar, with a dirty flag that tells a caller when the buttons must be
 * built again.
 */
public interface ButtonProvider {
  boolean isDirty();
  AbstractButton[] getButtons();
}
