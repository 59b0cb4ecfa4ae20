package com.dialog.commandlink;

/**
 * Callback for receiving notification of user selection or cancellation.
 */
public interface SelectionCallback {

  /**
   * Called when a command link button has been selected. If nothing has been selected, {@code null} is
   * passed.
   *
   * @param button the newly selected button, or <tt>null</tt>, if nothing is selected.
   */
  void onButtonSelected(Option button);
}
