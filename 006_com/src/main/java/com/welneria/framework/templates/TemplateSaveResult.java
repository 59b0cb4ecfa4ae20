package com.welneria.framework.templates;

import java.util.List;

/**
 * Outcome of a template dialog: whether it was cancelled, the template picked in the list (null if
 * none), the name typed for it and the template list as edited in the dialog.
 */
public class TemplateSaveResult {
  private final boolean cancelled;
  private final Object selected;
  private final String name;
  private final List templates;

  public TemplateSaveResult(boolean cancelled, Object selected, String name, List templates) {
    this.cancelled = cancelled;
    this.selected = selected;
    this.name = name;
    this.templates = templates;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public Object getSelected() {
    return selected;
  }

  public String getName() {
    return name;
  }

  public List getTemplates() {
    return templates;
  }
}
