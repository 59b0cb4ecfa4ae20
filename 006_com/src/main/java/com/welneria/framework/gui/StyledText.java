/*
 * Pairs a text with one optional StyleRange.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.StyleRange;

/**
 * A String with an optional style range
 */
public class StyledText {

  /**
   * Stays null when built with the text-only constructor. There are no setters, so both fields are
   * fixed after construction.
   */
  private StyleRange styleRange;
  private String text;

  public StyledText(String text) {
    this.text = text;
  }

  public StyledText(String text, StyleRange styleRange) {
    this.text = text;
    this.styleRange = styleRange;
  }

  public StyleRange getStyleRange() {
    return styleRange;
  }

  public String getText() {
    return text;
  }
}
