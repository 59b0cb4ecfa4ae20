package com.welneria.framework.gui;

/**
 * Listens for changes in modal dialog visibility.
 */
public interface DialogVisibilityListener {

  /**
   * Called when a modal dialog is shown or hidden.
   *
   * @param visible True if the dialog is now visible.
   * @param dialog The dialog with modal visibility change.
   */
  void onVisibilityChanged(boolean visible, AppDialog dialog);
}
