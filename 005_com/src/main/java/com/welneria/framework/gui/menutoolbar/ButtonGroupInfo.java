/*
 * Holds the caption, color, highlight flag and tool tip for a labeled group of toolbar buttons.
 * The setters return the same object so that calls can chain, as GroupedToolBar does when it
 * converts a GroupInfo.
 */
package com.welneria.framework.gui.menutoolbar;

import com.welneria.framework.gui.GuiUtils;

import java.awt.Color;

public class ButtonGroupInfo {

  private String text;
  private Color color;
  private boolean highlighted;
  private String toolTip;

  /**
   * The caption passes through GuiUtils.stripMnemonic before it is stored, and the no-argument
   * constructor passes an empty caption.
   */
  public ButtonGroupInfo(String text) {
    this.text = GuiUtils.stripMnemonic(text);
  }

  public ButtonGroupInfo() {
    this("");
  }

  public ButtonGroupInfo setColor(Color color) {
    this.color = color;
    return this;
  }

  public String getText() {
    return text;
  }

  public Color getColor() {
    return color;
  }

  public ButtonGroupInfo setHighlighted(boolean b) {
    highlighted = b;
    return this;
  }

  public boolean isHighlighted() {
    return highlighted;
  }

  public ButtonGroupInfo setToolTip(String toolTip) {
    this.toolTip = toolTip;
    return this;
  }

  public String getToolTip() {
    return toolTip;
  }

}
