/*
 * Save, discard or cancel choice whose labels come from Messages2 when the enum loads and are
 * returned by toString.
 */
package com.welneria.framework.gui;

public enum SaveDiscardCancelOption {
  SAVE(Messages2.getString("save.action")), DISCARD(Messages2.getString("discard.action")),
  CANCEL(Messages2.getString("cancel.action"));

  private final String label;

  private SaveDiscardCancelOption(String label) {
    this.label = label;
  }

  public boolean isSave() {
    return this == SAVE;
  }

  @Override
  public String toString() {
    return label;
  }
}
