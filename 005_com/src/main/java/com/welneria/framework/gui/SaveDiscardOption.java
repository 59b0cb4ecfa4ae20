/*
 * Save or discard choice; each label is looked up once, at enum load, and returned by toString.
 */
package com.welneria.framework.gui;

public enum SaveDiscardOption {
  SAVE(Messages2.getString("save.action")), DISCARD(Messages2.getString("discard.action"));

  private final String label;

  SaveDiscardOption(String label) {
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
