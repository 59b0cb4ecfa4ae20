package com.app.ui;

import com.A.A.B.undo.UndoableTextField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Restricts the characters one can enter in a text field to a user-specified range.
 */
@SuppressWarnings("serial")
public class RangeTextField extends UndoableTextField {
  /**
   * Default range admits only the digits 0 to 9; the bounds are inclusive.
   */
  private char minChar = '0';
  private char maxChar = '9';
  private boolean allowDot;
  private boolean allowUnderscore;
  /**
   * Admits a dot only while the text has none yet; allowDot, if set, admits dots regardless.
   */
  private boolean allowSingleDot;

  /**
   * The field holds at most length characters; a keystroke beyond that is beeped and consumed
   * unless a selection exists, since typing then replaces the selection.
   */
  public RangeTextField(final int length) {
    // space to increase the width in number of characters
    setText(" ");
    setColumns(length + 1);
    setMinimumSize(getPreferredSize());
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Backspace and delete never count as typed characters, so they always get through, even
        // in a full field.
        if (c == '\b' || c == '\u007F') return; // allow backspace and delete keys

        // determine if the character is allowed
        boolean goodChar = c >= minChar && c <= maxChar ||
            allowDot && c == '.' ||
            allowUnderscore && c == '_' ||
            allowSingleDot && c == '.' && getText().indexOf('.') == -1;

        // if there is a selected text and a good character, then
        // it is ok to type something as the text field will be replaced
        if (getSelectedText() == null) goodChar &= getText().length() < length;
        if (!goodChar) {
          getToolkit().beep();
          e.consume();
        }
      }
    });
  }

  public char getMinChar() {
    return minChar;
  }

  public void setMinChar(char minChar) {
    this.minChar = minChar;
  }

  public char getMaxChar() {
    return maxChar;
  }

  public void setMaxChar(char maxChar) {
    this.maxChar = maxChar;
  }

  public boolean isAllowDot() {
    return allowDot;
  }

  public void setAllowDot(boolean allowDot) {
    this.allowDot = allowDot;
  }

  public boolean isAllowUnderscore() {
    return allowUnderscore;
  }

  public void setAllowUnderscore(boolean allowUnderscore) {
    this.allowUnderscore = allowUnderscore;
  }

  public void setAllowSingleDot(boolean allowSingleDot) {
    this.allowSingleDot = allowSingleDot;
  }
}
