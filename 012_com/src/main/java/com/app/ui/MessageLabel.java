package com.app.ui;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTextAreaUI;

/**
 * MessageLabel is a read-only text area that looks like a label and allows for
 * word wrapping and a maximum preferred width.
 */
public class MessageLabel extends JTextArea {

  private static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

  private int fontSize;
  private Border border;
  private int maxWidth;

  public MessageLabel() {
    this(true, -1, -1);
  }

  public MessageLabel(String text) {
    this(true, -1, -1);
    setText(text);
  }

  /**
   * A fontSize or maxWidth of -1 means use the label font size, and no width cap.
   */
  public MessageLabel(boolean lineWrap, int fontSize, int maxWidth) {
    this.fontSize = fontSize;
    this.maxWidth = maxWidth;

    setLineWrap(lineWrap);
    setWrapStyleWord(lineWrap);
    setEditable(false);
    setRequestFocusEnabled(false);
    setFocusable(false);
    setMargin(NO_MARGIN);
    // Runs after the fields are set, since updateUI reads fontSize and border.
    updateUI();
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
    updateUI();
  }

  public Dimension getMinimumSize() {
    Dimension min = super.getMinimumSize();
    min.width = 0;    // so the label can shrink to the container
    return min;
  }

  public Dimension getPreferredSize() {
    Dimension pref = super.getPreferredSize();
    if (maxWidth > -1) {
      pref.width = Math.min(pref.width, maxWidth);
    }
    return pref;
  }

  public final void processEvent(AWTEvent event) {
    // all events are swallowed so the label cannot be interacted with
  }

  /**
   * Remembers the border so that {@link #updateUI()} can restore it.
   */
  public void setBorder(Border border) {
    this.border = border;
    super.setBorder(border);
  }

  /**
   * Always installs a basic text area UI so the look-and-feel cannot add text-field decorations;
   * the font mirrors a plain JLabel.
   */
  public void updateUI() {
    setUI(new BasicTextAreaUI());
    invalidate();
    Font font = new JLabel().getFont();
    if (fontSize != -1) {
      // deriveFont(int) sets the style, not the size, since an int argument selects the style
      // overload.
      font = font.deriveFont(fontSize);
    }
    setFont(font);
    setBorder(border);
    setOpaque(false);
  }
}
