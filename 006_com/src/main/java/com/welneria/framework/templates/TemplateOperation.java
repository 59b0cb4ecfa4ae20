package com.welneria.framework.templates;

/**
 * What a template dialog is opened for; the label is the verb on its title and OK button.
 */
public enum TemplateOperation {
  SAVE("Save"),
  OPEN("Open"),
  /** Only edits the list; nothing is picked. */
  SHOW("Manage");

  private final String label;

  private TemplateOperation(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  @Override
  public String toString() {
    return label;
  }
}
