/*
 * Sets up a side-by-side diff pane on JIDE's CodeEditorDiffPane with its own editors, highlight
 * colours and toolbar buttons. The constructor sets the colours for changed, inserted and deleted
 * blocks. createEditor and customizeEditor give each editor a syntax token marker and a key
 * handler. customizeAction adds icons, tooltips and Alt-arrow shortcuts to the four move_*
 * navigation actions. The key handler looks those shortcuts up in the inherited _actions map, so a
 * shortcut set here fires while an editor has focus. createButton turns each action into a toolbar
 * button that repeats while held down.
 */
package com.zendeno.frontend.diff;

import com.welneria.codeeditor.view.SourceEditor;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.welneria.icons.IconLoader;
import com.zendeno.frontend.threaddump.SyntaxTokenMarker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;

public class DiffEditorPane extends CodeEditorDiffPane {

    private static final Icon moveTopIcon = IconLoader.loadIcon("first_up_16.png");
    private static final Icon moveUpIcon = IconLoader.loadIcon("previous_up_16.png");
    private static final Icon moveDownIcon = IconLoader.loadIcon("next_down_16.png");
    private static final Icon moveBottomIcon = IconLoader.loadIcon("last_down_16.png");

    private static final String DISABLED_ICON_KEY = "disabledIcon";

    /**
     * Each highlight pairs two RGB values, one pale and one dark, wrapped in a LightOrDarkColor.
     */
    private static final Color changedColor = new LightOrDarkColor(new Color(190, 232, 252), new Color(5, 68, 97));
    private static final Color insertedColor = new LightOrDarkColor(new Color(196, 255, 196), new Color(0, 102, 0));
    private static final Color deletedColor = new LightOrDarkColor(new Color(200, 200, 200), new Color(60, 60, 60));


    public DiffEditorPane() {
        super();
        setChangedColor(changedColor);
        setInsertedColor(insertedColor);
        setDeletedColor(deletedColor);
    }

    /**
     * Returns a SourceEditor, not a plain CodeEditor, so customizeEditor configures the subclass.
     */
    protected CodeEditor createEditor() {
        return new SourceEditor();
    }

    @Override
    protected void customizeEditor(final CodeEditor editor, int i) {
        // The superclass runs first, so the token marker and input handler set below replace
        // whatever it installed.
        super.customizeEditor(editor, i);
        editor.setTokenMarker(new SyntaxTokenMarker());
        editor.setInputHandler(new DefaultInputHandler() {
            // Key strokes bound to one of the pane's actions trigger that action instead of the default handling
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                // The first action whose accelerator equals this stroke runs with the editor as
                // source. The event is then consumed, so DefaultInputHandler never sees it: Alt+Up
                // runs move_up instead of the default binding. Actions with no accelerator hold
                // null and never match a real stroke. If two actions share a stroke, map iteration
                // order picks the winner.
                KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(keyEvent);
                if (keyStroke != null) {
                    for (Action action : _actions.values()) {
                        KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
                        if (Objects.equals(keyStroke, ks)) {
                            action.actionPerformed(new ActionEvent(editor, 0, null));
                            keyEvent.consume();
                            return;
                        }
                    }
                }
                super.keyPressed(keyEvent);
            }
        });
    }

    /**
     * Only the four move_* keys are decorated. For any other key, all three lookups return null,
     * so no value is written and the action's existing properties stay unchanged.
     */
    protected Action customizeAction(Action action, String actionKey) {
        Icon actionIcon = getActionIcon(actionKey);
        if (actionIcon != null) {
            action.putValue(Action.SMALL_ICON, actionIcon);
        }
        String description = getActionDescription(actionKey);
        if (description != null) {
            action.putValue(Action.SHORT_DESCRIPTION, description);
        }
        KeyStroke keyStroke = getActionKeyStroke(actionKey);
        if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
        }
        return action;
    }

    protected AbstractButton createButton(Action action) {
        AbstractButton button = new JButton(action);
        // If no command key is set, String.valueOf gives the button the name "null".
        button.setName(String.valueOf(action.getValue(Action.ACTION_COMMAND_KEY)));
        // Reads the custom "disabledIcon" property. If it is absent, the button gets a null
        // disabled icon.
        button.setDisabledIcon((Icon)action.getValue(DISABLED_ICON_KEY));
        // Clicking does not take focus, so keyboard focus stays in the editor and the accelerators
        // above keep working.
        button.setRequestFocusEnabled(false);
        // Holding the button down repeats its action, stepping through several changes.
        AutoRepeatButtonUtils.install(button, 50, 200);
        ToolbarAction.applySize(false, button);
        ToolbarAction.setTooltip(button, action);
        return button;
    }

    private Icon getActionIcon(String actionKey) {
        switch (actionKey) {
            case "move_top":
                return moveTopIcon;
            case "move_up":
                return moveUpIcon;
            case "move_down":
                return moveDownIcon;
            case "move_bottom":
                return moveBottomIcon;
            default:
                return null;
        }
    }

    private String getActionDescription(String actionKey) {
        switch (actionKey) {
            case "move_top":
                return "Go to the first change";
            case "move_up":
                return "Go to the previous change";
            case "move_down":
                return "Go to the next change";
            case "move_bottom":
                return "Go to the last change";
            default:
                return null;
        }
    }

    /**
     * Alt plus an arrow moves one change at a time. Adding Shift jumps to the first or last
     * change.
     */
    private KeyStroke getActionKeyStroke(String actionKey) {
        switch (actionKey) {
            case "move_top":
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            case "move_up":
                return KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
            case "move_down":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
            case "move_bottom":
                return KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            default:
                return null;
        }
    }

}
