/*
 * Diff view for two thread-dump texts built on CodeEditorDiffPane, with thread-dump token
 * highlighting in each editor and its own colours for changed, inserted and deleted text. The
 * first, previous, next and last navigation actions get icons, tooltips and Alt-arrow shortcuts in
 * customizeAction. A key handler installed on each editor runs whichever action's shortcut
 * matches, so navigation works while an editor has focus.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.codeeditor.editor.CustomCodeEditor;
import com.welneria.framework.gui.ButtonSpec;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.zendeno.frontend.Resources;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class ThreadDumpDiffPane extends CodeEditorDiffPane {
  private static final Icon FIRST_ICON = Resources.getIcon("first_up_16.png");
  private static final Icon PREVIOUS_ICON = Resources.getIcon("previous_up_16.png");
  private static final Icon NEXT_ICON = Resources.getIcon("next_down_16.png");
  private static final Icon LAST_ICON = Resources.getIcon("last_down_16.png");
  private static final String DISABLED_ICON_KEY = "disabledIcon";
  private static final Color CHANGED_COLOR = new LightOrDarkColor(new Color(190, 232, 252), new Color(5, 68, 97));
  private static final Color INSERTED_COLOR = new LightOrDarkColor(new Color(196, 255, 196), new Color(0, 102, 0));
  private static final Color DELETED_COLOR = new LightOrDarkColor(new Color(200, 200, 200), new Color(60, 60, 60));

  public ThreadDumpDiffPane() {
    setChangedColor(CHANGED_COLOR);
    setInsertedColor(INSERTED_COLOR);
    setDeletedColor(DELETED_COLOR);
  }

  protected CodeEditor createEditor() {
    return new CustomCodeEditor();
  }

  @Override
  protected void customizeEditor(final CodeEditor editor, int editorIndex) {
    super.customizeEditor(editor, editorIndex);
    editor.setTokenMarker(new ThreadDumpTokenMarker());
    editor.setInputHandler(new DefaultInputHandler() {
      @Override
      public void keyPressed(KeyEvent event) {
        // Each keystroke is checked against every pane action's accelerator before the editor
        // handles it. The first match runs with the editor as event source and the event is
        // consumed, so the editor does not act on it too; unmatched keys fall through to the
        // default handler.
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
        if (keyStroke != null) {
          // The raw cast assumes each value in _actions is an Action; any other value fails here
          // with a ClassCastException.
          for (Action action : (Collection<Action>) (Collection) ThreadDumpDiffPane.this._actions.values()) {
            // Actions without an accelerator hold null and never match, because keyStroke is
            // non-null at this point.
            if (Objects.equals(keyStroke, (KeyStroke) action.getValue("AcceleratorKey"))) {
              action.actionPerformed(new ActionEvent(editor, 0, null));
              event.consume();
              return;
            }
          }
        }
        super.keyPressed(event);
      }
    });
  }

  /**
   * Keys other than first, previous, next and last get null from all three helpers, so those
   * actions come back unchanged.
   */
  protected Action customizeAction(Action action, String actionKey) {
    Icon icon = iconFor(actionKey);
    if (icon != null)
      action.putValue("SmallIcon", icon);
    String desc = tooltipFor(actionKey);
    if (desc != null)
      action.putValue("ShortDescription", desc);

    KeyStroke keyStroke = keyStrokeFor(actionKey);
    if (keyStroke != null) {
      action.putValue("AcceleratorKey", keyStroke);
    }

    return action;
  }

  protected AbstractButton createButton(Action action) {
    AbstractButton button = new JButton(action);
    // String.valueOf yields the text "null" when the action has no command key.
    button.setName(String.valueOf(action.getValue("ActionCommandKey")));
    // Uses the icon stored under the same key as DISABLED_ICON_KEY; if the action has none, the
    // disabled icon is null.
    button.setDisabledIcon((Icon)action.getValue("disabledIcon"));
    // Clicking the button does not pull keyboard focus away from the component that currently
    // holds it.
    button.setRequestFocusEnabled(false);
    AutoRepeatButtonUtils.install(button, 50, 200);
    ButtonSpec.applyStyle(false, button);
    ButtonSpec.installAction(button, action);
    return button;
  }

  private Icon iconFor(String actionKey) {
    // actionKey must not be null, because a switch on a null String throws NullPointerException;
    // the same holds in tooltipFor and keyStrokeFor.
    switch (actionKey) {
    case "first":
      return FIRST_ICON;
    case "previous":
      return PREVIOUS_ICON;
    case "next":
      return NEXT_ICON;
    case "last":
      return LAST_ICON;
    }
    return null;
  }

  private String tooltipFor(String actionKey) {
    switch (actionKey) {
    case "first":
      return "Go to the first change";
    case "previous":
      return "Go to the previous change";
    case "next":
      return "Go to the next change";
    case "last":
      return "Go to the last change";
    }
    return null;
  }

  private KeyStroke keyStrokeFor(String actionKey) {
    switch (actionKey) {
    case "first":
      // 38 and 40 are the AWT key codes KeyEvent.VK_UP and VK_DOWN: Alt+Up goes to the previous
      // change, Alt+Down to the next, and adding Shift jumps to the first or last.
      return KeyStroke.getKeyStroke(38, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    case "previous":
      return KeyStroke.getKeyStroke(38, InputEvent.ALT_DOWN_MASK);
    case "next":
      return KeyStroke.getKeyStroke(40, InputEvent.ALT_DOWN_MASK);
    case "last":
      return KeyStroke.getKeyStroke(40, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
    }
    return null;
  }
}
