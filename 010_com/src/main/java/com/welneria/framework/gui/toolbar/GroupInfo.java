/*
 * Describes a labelled toolbar group that is passed to ToolBarBuilder.addGroup, and MainToolBar
 * shows its title and tooltip under the group's buttons. The setters return this so calls can be
 * chained.
 */
package com.welneria.framework.gui.toolbar;

import com.welneria.framework.gui.GuiUtils;

import java.awt.Color;

public class GroupInfo {
  
  private String title;
  private Color color;
  private boolean highlighted;
  private String tooltip;
  
  public GroupInfo(String title) {
    // The title is passed through GuiUtils.stripMnemonic before it is stored.
    this.title = GuiUtils.stripMnemonic(title);
  }
  
  public GroupInfo() {
    this("");
  }
  
  public GroupInfo setColor(Color color) {
    this.color = color;
    return this;
  }
  
  public String getTitle() {
    return title;
  }
  
  public Color getColor() {
    return color;
  }
  
  public GroupInfo setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
    return this;
  }
  
  public boolean isHighlighted() {
    return highlighted;
  }
  
  public GroupInfo setTooltip(String tooltip) {
    this.tooltip = tooltip;
    return this;
  }
  
  public String getTooltip() {
    return tooltip;
  }

}
