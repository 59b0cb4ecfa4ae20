/*
 * Side-by-side diff editor for stack trace text, built on JIDE's CodeEditorDiffPane. The
 * constructor applies the shared changed, inserted and deleted colors from ComponentSetup. Each
 * editor gets StackTraceTokenMarker highlighting and an input handler that first matches key
 * presses against the pane's actions by accelerator. customizeAction gives the four
 * change-navigation commands icons, tooltips and Alt or Alt+Shift arrow shortcuts. createButton
 * makes plain buttons that repeat while held and do not take focus on click.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.codeeditor.swing.StyledCodeEditor;
import com.welneria.framework.gui.ComponentSetup;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.zendeno.frontend.views.threaddump.StackTraceTokenMarker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class ThreadDiffPane extends CodeEditorDiffPane {
    /**
     * Action property key read in createButton for the button's disabled icon; a missing value
     * leaves the disabled icon null.
     */
    private static final String disabledIconKey = "disabledIcon";

    private static final Color changedColor = ComponentSetup.CHANGED_COLOR;
    private static final Color insertedColor = ComponentSetup.INSERTED_COLOR;
    private static final Color deletedColor = ComponentSetup.DELETED_COLOR;

    public ThreadDiffPane() {
        setChangedColor(changedColor);
        setInsertedColor(insertedColor);
        setDeletedColor(deletedColor);
    }

    protected CodeEditor createEditor() {
        return new StyledCodeEditor();
    }

    @Override
    protected void customizeEditor(CodeEditor editor, int index) {
        super.customizeEditor(editor, index);

        // Every editor index gets the same highlighting, so both sides color stack frames alike.
        editor.setTokenMarker(new StackTraceTokenMarker());

        editor.setInputHandler(new DefaultInputHandler() {
            @Override
            public void keyPressed(KeyEvent evt) {
                // The first action whose accelerator equals the pressed stroke runs with the
                // editor as source. The event is then consumed so the default handler does not
                // process it too. For example, Alt+Down runs move_down. Keys that match no action
                // fall through to super.
                final KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(evt);
                if (stroke != null) {
                    for (Action action : (Collection<Action>) (Collection) _actions.values()) {
                        final KeyStroke keyAccelerator = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
                        if (Objects.equals(stroke, keyAccelerator)) {
                            // The event carries id 0 and a null command; the action is identified
                            // by being invoked, not by the event.
                            action.actionPerformed(new ActionEvent(editor, 0, null));
                            evt.consume();
                            return;
                        }
                    }
                }

                super.keyPressed(evt);
            }
        });
    }

    protected Action customizeAction(Action action, String actionCommand) {
        // The three lookups are independent. For a command other than the four move commands, all
        // return null and the action comes back unchanged.
        Icon icon = iconFor(actionCommand);
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, icon);
        }

        String description = descriptionFor(actionCommand);
        if (description != null) {
            action.putValue(Action.SHORT_DESCRIPTION, description);
        }

        KeyStroke keyStroke = keyStrokeFor(actionCommand);
        if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
        }

        return action;
    }

    protected AbstractButton createButton(Action action) {
        final AbstractButton button = new JButton(action);
        // String.valueOf turns a missing action command into the name "null".
        button.setName(String.valueOf(action.getValue(Action.ACTION_COMMAND_KEY)));
        button.setDisabledIcon((Icon) action.getValue(disabledIconKey));
        // A mouse click then leaves keyboard focus in the editor, so the accelerator keys keep
        // working.
        button.setRequestFocusEnabled(false);

        // Without this, buttons won't repeat when being held down.
        AutoRepeatButtonUtils.install(button, 50, 200);

        ToolbarAction.applyButtonSize(false, button);
        ToolbarAction.applyTooltip(button, action);
        return button;
    }

    private Icon iconFor(String action) {
        // actionCommand must be non-null, since a switch on a null String throws
        // NullPointerException; the same holds for the two lookups below.
        return switch (action) {
            case "move_top" -> Icons.MOVE_TOP;
            case "move_up" -> Icons.MOVE_UP;
            case "move_down" -> Icons.MOVE_DOWN;
            case "move_bottom" -> Icons.MOVE_BOTTOM;
            default -> null;
        };
    }

    private String descriptionFor(String action) {
        return switch (action) {
            case "move_top" -> "Go to the first change";
            case "move_up" -> "Go to the previous change";
            case "move_down" -> "Go to the next change";
            case "move_bottom" -> "Go to the last change";
            default -> null;
        };
    }

    private KeyStroke keyStrokeFor(String action) {
        return switch (action) {
            // Shift widens the step: Alt+Up moves to the previous change, and Alt+Shift+Up moves
            // to the first change; Down works the same towards the last change.
            case "move_top" -> KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
            case "move_up" -> KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK);
            case "move_down" -> KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK);
            case "move_bottom" -> KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
            default -> null;
        };
    }
}
