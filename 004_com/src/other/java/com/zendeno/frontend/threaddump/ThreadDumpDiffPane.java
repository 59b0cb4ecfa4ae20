/*
 * Extends a code editor diff pane so that each side uses a styled editor with thread dump token
 * highlighting and a custom change colour. It also adds navigation actions that jump to the first,
 * previous, next and last change. customizeAction uses each action's key to give it an icon, a
 * tooltip and an Alt+arrow accelerator. The editor's input handler looks these accelerators up in
 * the pane's action map, so the same shortcuts work while typing focus is in the text.
 * createButton turns each action into a toolbar button that does not take focus and repeats while
 * held down.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.editor.ui.StyledCodeEditor;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.zendeno.frontend.FrontendUtil;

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
    private static final Icon firstIcon = FrontendUtil.loadImage("first_up_16.png");
    private static final Icon previousIcon = FrontendUtil.loadImage("previous_up_16.png");
    private static final Icon nextIcon = FrontendUtil.loadImage("next_down_16.png");
    private static final Icon lastIcon = FrontendUtil.loadImage("last_down_16.png");
    private static final String DISABLED_ICON_KEY = "disabledIcon";
    private static final Color changedColor = new Color(190, 232, 252);

    public ThreadDumpDiffPane() {
        setChangedColor(changedColor);
    }

    protected CodeEditor createEditor() {
        return new StyledCodeEditor();
    }

    @Override
    protected void customizeEditor(final CodeEditor editor, int side) {
        super.customizeEditor(editor, side);
        editor.setTokenMarker(new ThreadDumpTokenMarker());
        // Routes the pane's navigation shortcuts typed in the editor to the matching actions
        editor.setInputHandler(new DefaultInputHandler() {
            @Override
            public void keyPressed(KeyEvent event) {
                KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
                if (keyStroke != null) {
                    // The double cast views the inherited _actions map's values as Actions. The
                    // first action whose accelerator equals the pressed keystroke is fired with
                    // the editor as its source. The event is consumed so the editor does not also
                    // handle the key. Actions without an accelerator never match, because the
                    // keystroke is non-null.
                    for (Action action : (Collection<Action>) (Collection) ThreadDumpDiffPane.this._actions.values()) {
                        if (Objects.equals(keyStroke, action.getValue(Action.ACCELERATOR_KEY))) {
                            action.actionPerformed(new ActionEvent(editor, 0, null));
                            event.consume();
                            return;
                        }
                    }
                }
                // Keys that match no accelerator, such as plain Up, go to the default editor
                // handling.
                super.keyPressed(event);
            }
        });

    }

    /**
     * Keys other than first, previous, next and last get no icon, tooltip or accelerator, so such
     * an action is returned with its existing values untouched.
     */
    protected Action customizeAction(Action action, String key) {
        Icon icon = iconFor(key);
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, icon);
        }
        String description = tooltipFor(key);
        if (description != null) {
            action.putValue(Action.SHORT_DESCRIPTION, description);
        }
        KeyStroke keyStroke = shortcutFor(key);
        if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
        }
        return action;
    }

    protected AbstractButton createButton(Action a) {
        AbstractButton b = new JButton(a);

        // String concatenation yields the text "null" when the action has no command key, so
        // setName never receives a null reference.
        b.setName(a.getValue(Action.ACTION_COMMAND_KEY) + "");

        b.setDisabledIcon((Icon) a.getValue(DISABLED_ICON_KEY));

        // Clicking the button does not pull focus away from the editor, so the caret and the
        // keyboard shortcuts stay in the text.
        b.setRequestFocusEnabled(false);

        // While the button is held down its action fires repeatedly; the two numbers are timing
        // values passed to the library's auto-repeat helper.
        AutoRepeatButtonUtils.install(b, 50, 200);

        ToolbarAction.applySize(false, b);

        ToolbarAction.setTooltip(b, a);

        return b;
    }
    private Icon iconFor(String key) {
        switch (key) {
            case "first":
                return firstIcon;
            case "previous":
                return previousIcon;
            case "next":
                return nextIcon;
            case "last":
                return lastIcon;
            default:
                return null;
        }
    }

    private String tooltipFor(String key) {
        switch (key) {
            case "first":
                return "Go to the first change";
            case "previous":
                return "Go to the previous change";
            case "next":
                return "Go to the next change";
            case "last":
                return "Go to the last change";
            default:
                return null;
        }
    }

    private KeyStroke shortcutFor(String key) {
        switch (key) {
            case "first":
                // Adding Shift turns a one-step move into a jump to the end. Alt+Up is previous
                // and Alt+Shift+Up is first; Down mirrors this for next and last.
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            case "previous":
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
            case "next":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
            case "last":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            default:
                return null;
        }
    }
}
