package com.welneria.framework.gui;

/**
 * Choice for a dialog with two choices.
 */
public enum DialogChoice2 {

  /**
   * Continue.
   */
  CONTINUE("Continue"),

  /**
   * Cancel.
   */
  CANCEL("Cancel");

  /**
   * The label.
   */
  private String label;

  /**
   * Constructor.
   *
   * @param label The label.
   */
  DialogChoice2(String label) {
    this.label = label;
  }

  /**
   * Returns true if this is {@link #CONTINUE}.
   *
   * @return True if this is {@link #CONTINUE}.
   */
  public boolean isContinue() {
    // Only CONTINUE; CANCEL returns false.
    return this == CONTINUE;
  }

  /**
   * Display.
   *
   * @return The label.
   */
  @Override
  public String toString() { return label; }
}
