/*
 * Handles key presses in the code editor for the completion popup and for closing braces. While
 * the popup is visible, keys navigate, accept, hide or refresh it. A typed period starts a
 * one-shot timer that opens completion later if auto-popup is enabled, and while no popup is open
 * any other key cancels that timer. When no popup is open, Enter after a line ending in "{"
 * inserts an indented body line and a matching closing brace, but only if the whole document has
 * exactly one unmatched opening brace. A true result from handleKeyEvent means the key was
 * consumed.
 */
package com.zaldevex.editor;

import com.welneria.framework.util.StringUtils;
import com.beldarex.ui.KeyEventHandler;
import com.jidesoft.editor.SyntaxDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A key handler for code completion popup windows.
 */
public class CodeCompletionKeyHandler implements KeyEventHandler {
  /**
   * Passed to the Timer constructor, but createTimer immediately replaces the initial delay with
   * the settings value; because the timer does not repeat, that initial delay is the one that
   * matters.
   */
  private static final int popupDelay = 1000;
  /**
   * Keys forwarded to an open popup to move its selection; each has no modifiers, so a key such as
   * Shift+Down does not match and falls through to the switch.
   */
  private static List<KeyStroke> navigationKeys = Arrays.asList(
      KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
      KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
      KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
      KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
      KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
      KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));

  private CodeEditor2 editor;
  private Timer popupTimer;

  /**
   * Creates a new handler.
   */
  public CodeCompletionKeyHandler(CodeEditor2 editor) {
    this.editor = editor;
    createTimer();
  }

  private void createTimer() {
    popupTimer = new Timer(popupDelay, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The auto-popup setting is checked when the timer fires, not when it was started, so
        // turning the setting off also suppresses a pending popup.
        if (editor.getSettings().isAutoPopup()) {
          editor.triggerCompletion(true);
        }
      }
    });
    popupTimer.setRepeats(false);
    updateTimerDelay();
  }

  /**
   * {@inheritDoc}
   */
  public boolean handleKeyEvent(KeyEvent event) throws BadLocationException {
    int keyCode = event.getKeyCode();
    boolean popupVisible = editor.getCompletionPopup().isPopupVisible();
    // Read once before any action; with no popup open, every key except a period cancels a pending
    // auto-popup, so the popup opens only if no other key follows the period within the delay.
    if (keyCode != KeyEvent.VK_PERIOD && !popupVisible) {
      popupTimer.stop();
    }

    if (popupVisible) {
      // Navigation keys are consumed so they move the popup selection instead of the caret.
      if (handleNavigationKey(event)) {
        return true;
      }
      switch (keyCode) {

        case KeyEvent.VK_TAB:
        case KeyEvent.VK_ENTER:
          editor.getCompletionPopup().accept();
          return true;

        case KeyEvent.VK_ESCAPE:
          editor.getCompletionPopup().hide();
          return true;

        case KeyEvent.VK_PERIOD:
          // A period closes the current list and schedules a new popup for the member access just
          // typed; the break leads to a false result, so the key is not consumed here.
          editor.getCompletionPopup().hide();
          // pass over
          popupTimer.restart();
          break;

        default:
          // Action keys that are not navigation keys, such as Left or F-keys, and whitespace end
          // the completion; any other typed character narrows it.
          if (event.isActionKey() || Character.isWhitespace(event.getKeyChar())) {
            // hide completion popup
            editor.getCompletionPopup().hide();
          } else {
            // refresh completion popup
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                editor.triggerCompletion(false);
              }
            });
          }
      }

    } else {
      switch (keyCode) {

        case KeyEvent.VK_PERIOD:
          popupTimer.restart();
          break;

        case KeyEvent.VK_ENTER:
          // Enter is consumed only when a brace block was actually inserted; otherwise it keeps
          // its normal behaviour.
          return insertClosingBrace();
      }
    }
    return false;
  }

  private boolean handleNavigationKey(KeyEvent event) {
    KeyStroke keyStrokeForEvent = KeyStroke.getKeyStrokeForEvent(event);
    if (navigationKeys.contains(keyStrokeForEvent)) {
      editor.getCompletionPopup().handleKey(keyStrokeForEvent);
      return true;
    }
    return false;
  }

  private boolean insertClosingBrace() throws BadLocationException {
    SyntaxDocument document = editor.getDocument();
    String[] lines = editor.getText().split("\n");
    if (lines.length == 0) {
      return false;
    }
    int caretPosition = editor.getCaretPosition();
    int lineNumber = editor.getDocument().getLineNumber(caretPosition);
    String line;
    // Covers that case: a caret line past the split array is treated as empty and inserts nothing.
    if (lineNumber < lines.length) {
      line = lines[lineNumber];
    } else {
      line = "";
    }
    // Tests the whole caret line, not just the text before the caret.
    if (line.trim().endsWith("{")) {
      if (isInsideBlock((Document)document, caretPosition)) {
        int indent = indentationOf(line);
        // Example: indent 2 inserts "\n" plus 6 spaces, then "\n  }"; the caret moves 7
        // characters, to the end of the new inner line.
        String innerIndent = "\n" + StringUtils.repeat(" ", indent + 4);
        String closingIndent = "\n" + StringUtils.repeat(" ", indent) + "}";
        ((Document)document).insertString(caretPosition, innerIndent + closingIndent, null);
        editor.setCaretPosition(caretPosition + innerIndent.length());
        return true;
      }
    }
    return false;
  }

  private boolean isInsideBlock(Document document, int offset) throws BadLocationException {
    String text = document.getText(0, offset);
    String text1 = document.getText(offset, document.getLength() - offset);
    int before = braceBalance(text);
    int after = braceBalance(text1);
    // Holds when before + after == 1, i.e. the document has exactly one more "{" than "}" and at
    // least one is open before the caret; "a { b {" + "}" gives 2 and -1, so it matches.
    return before > 0 && before == -after + 1;
  }

  private int braceBalance(String s) {
    int length = s.length();
    int balance = 0;
    // Counts every brace character, including those inside strings or comments.
    for (int index = 0; index < length; index++) {
      switch (s.charAt(index)) {
        case '{':
          balance++;
          break;
        case '}':
          balance--;
          break;
      }
    }
    return balance;
  }

  private int indentationOf(String s) {
    int length = s.length();
    int width = 0;
    for (int index = 0; index < length; index++) {
      char c = s.charAt(index);
      // A tab counts as 4 columns and any other whitespace as 1; counting stops at the first
      // non-whitespace character, so "\t  x" gives 6.
      if (c == '\t') {
        width += 4;
      } else if (Character.isWhitespace(c)) {
        width++;
      } else {
        return width;
      }
    }
    return width;
  }

  /**
   * Updates the delay of the timer from the editor settings.
   */
  public void updateTimerDelay() {
    // Only the initial delay is updated; call again after the settings change so the next period
    // uses the new value.
    popupTimer.setInitialDelay(editor.getSettings().getPopupDelay());
  }

}
