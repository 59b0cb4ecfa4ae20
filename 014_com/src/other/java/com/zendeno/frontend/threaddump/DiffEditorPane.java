/*
 * Side-by-side diff pane for thread dump text. The constructor sets the changed-line color. Each
 * editor gets the thread dump token marker and an input handler that first looks for a pane action
 * whose accelerator matches the pressed key. customizeAction decorates the first, previous, next
 * and last actions, by name, with an icon, a tooltip and an Alt+arrow key. createButton turns
 * actions into non-focusable, auto-repeating toolbar buttons.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.zendeno.agent.util.shared.lang.base.ObjectUtil;
import com.zendeno.frontend.IconLoader;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class DiffEditorPane extends CodeEditorDiffPane
{
    private static final Icon firstIcon = IconLoader.loadImage("first_up_16.png");
    private static final Icon previousIcon = IconLoader.loadImage("previous_up_16.png");
    private static final Icon nextIcon = IconLoader.loadImage("next_down_16.png");
    private static final Icon lastIcon = IconLoader.loadImage("last_down_16.png");

    private static final Color changedColor = new Color(190, 232, 252);

    public DiffEditorPane() {
        super();
        setChangedColor(changedColor);
    }

    protected void customizeEditor(final CodeEditor editor, int i) {
        super.customizeEditor(editor, i);
        editor.setTokenMarker(new ThreadDumpTokenMarker());
        editor.setInputHandler(new DefaultInputHandler() {
            public void keyPressed(KeyEvent evt) {
                KeyStroke k = KeyStroke.getKeyStrokeForEvent(evt);
                if (k != null) {
                    // Scans the pane's actions, and the first one whose accelerator equals the
                    // pressed keystroke runs with the editor as source. The event is consumed so
                    // the default handler does not also process it; unmatched keys fall through to
                    // the default handler.
                    for (Object o : DiffEditorPane.this._actions.values() ) {
                        Action a = (Action) o;
                        if (ObjectUtil.equal(k, (KeyStroke) a.getValue(Action.ACCELERATOR_KEY))) {
                            a.actionPerformed(new ActionEvent(editor, 0, null));
                            evt.consume();
                            return;
                        }
                    }
                }
                super.keyPressed(evt);
            }
        });
    }

    /**
     * Names other than the four navigation ones are returned unchanged, with no icon, tooltip or
     * key added.
     */
    protected Action customizeAction(Action action, String name) {
        Icon icon = iconFor(name);
        if (icon != null) action.putValue(Action.SMALL_ICON, icon);
        String tooltip = tooltipFor(name);
        if (tooltip != null) action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        KeyStroke accel = keyStrokeFor(name);
        if (accel != null) action.putValue(Action.ACCELERATOR_KEY, accel);
        return action;
    }

    protected AbstractButton createButton(Action a) {
        AbstractButton button = new JButton(a);
        // String concatenation turns a missing action command into the name "null".
        button.setName(a.getValue(Action.ACTION_COMMAND_KEY) + "");
        button.setDisabledIcon((Icon) a.getValue("disabledIcon"));
        // The button does not request focus when clicked, so keyboard focus stays in the editor,
        // where the accelerator keys are handled.
        button.setRequestFocusEnabled(false);
        AutoRepeatButtonUtils.install(button, 50, 200);
        ToolbarAction.applyButtonSize(false, button);
        ToolbarAction.updateTooltip(button, a);
        return button;
    }


    private Icon iconFor(String name) {
        switch (name) {
            case "first": return firstIcon;
            case "previous": return previousIcon;
            case "next": return nextIcon;
            case "last": return lastIcon;
            default: return null;
        }
    }

    private String tooltipFor(String name) {
        switch (name) {
            case "first": return "Go to the first change";
            case "previous": return "Go to the previous change";
            case "next": return "Go to the next change";
            case "last": return "Go to the last change";
            default: return null;
        }
    }

    /**
     * Shift widens a step to the end: Alt+Up and Alt+Down move to the previous and next change,
     * and Alt+Shift+Up and Alt+Shift+Down move to the first and last.
     */
    private KeyStroke keyStrokeFor(String name) {
        switch (name) {
            case "first": return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            case "previous": return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
            case "next": return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
            case "last": return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            default: return null;
        }
    }
}
