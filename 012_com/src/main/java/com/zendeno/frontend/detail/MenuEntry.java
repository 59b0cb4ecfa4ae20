/*
 * Holds a menu entry's text, description and optional icon, all set once at construction, plus a
 * selected flag that starts false.
 */
package com.zendeno.frontend.detail;

import javax.swing.Icon;

/**
 * Entry with a text, a description and an optional icon.
 */
public class MenuEntry {
  // --- FIELDS ---------------------------------------

  private String text;
  private String description;
  private Icon icon;
  private boolean selected;

  // --- CONSTRUCTORS ---------------------------------------

  public MenuEntry(String text, String description) {
    // With this constructor the icon is null.
    this(text, description, null);
  }

  public MenuEntry(String text, String description, Icon icon) {
    this.text = text;
    this.description = description;
    this.icon = icon;
  }

  // --- PUBLIC METHODS ---------------------------------------

  public String getText() {
    return text;
  }

  public String getDescription() {
    return description;
  }

  public Icon getIcon() {
    return icon;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Selection can only be switched on. Returning this lets a caller create and mark an entry in
   * one expression.
   */
  public MenuEntry markSelected() {
    selected = true;
    return this;
  }
}
