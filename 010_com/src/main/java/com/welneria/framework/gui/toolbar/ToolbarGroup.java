package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.GuiUtils;

/**
 * A titled group of tool bar entries: its actions and components in the primary and secondary
 * part, with a title and a description shown for the group.
 */
public class ToolbarGroup extends ToolBarBuilder {

  private final String title;
  private String description;

  public ToolbarGroup() {
    this("");
  }

  public ToolbarGroup(String title) {
    // The title is shown as plain label text, so a mnemonic marker is dropped.
    this.title = GuiUtils.stripMnemonic(title);
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public ToolbarGroup setDescription(String description) {
    this.description = description;
    return this;
  }
}
