/*
 * Shows two texts side by side as a diff, with light and dark theme colours, a syntax token marker
 * in each editor, and toolbar buttons for jumping between changes. The base pane supplies
 * navigation actions named first, previous, next and last. customizeAction gives them icons,
 * tooltips and accelerators, and createButton turns them into toolbar buttons. The input handler
 * installed in customizeEditor lets those accelerators fire while an editor has keyboard focus.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.editor.CodeEditorPane;
import com.welneria.framework.gui.ToolbarAction;
import com.install4j.runtime.beans.LightOrDarkColor;
import com.jidesoft.diff.CodeEditorDiffPane;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.swing.AutoRepeatButtonUtils;
import com.zendeno.frontend.DialogUtil;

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

public class DiffEditorPane extends CodeEditorDiffPane {
    private static final Icon firstIcon = DialogUtil.loadIcon("first_up_16.png");
    private static final Icon previousIcon = DialogUtil.loadIcon("previous_up_16.png");
    private static final Icon nextIcon = DialogUtil.loadIcon("next_down_16.png");
    private static final Icon lastIcon = DialogUtil.loadIcon("last_down_16.png");
    private static final String DISABLED_ICON_KEY = "disabledIcon";
    /**
     * Each colour pair holds a light-theme and a dark-theme variant for the matching change type.
     */
    private static final Color CHANGED_COLOR = new LightOrDarkColor(new Color(190, 232, 252), new Color(5, 68, 97));
    private static final Color INSERTED_COLOR = new LightOrDarkColor(new Color(196, 255, 196), new Color(0, 102, 0));
    private static final Color DELETED_COLOR = new LightOrDarkColor(new Color(200, 200, 200), new Color(60, 60, 60));

    public DiffEditorPane() {
        setChangedColor(CHANGED_COLOR);
        setInsertedColor(INSERTED_COLOR);
        setDeletedColor(DELETED_COLOR);
    }

    protected CodeEditor createEditor() {
        return new CodeEditorPane();
    }

    @Override
    protected void customizeEditor(final CodeEditor editor, int n) {
        super.customizeEditor(editor, n);
        editor.setTokenMarker(new SyntaxTokenMarker());

        // Let the pane's navigation actions react to their accelerators while the editor has focus
        editor.setInputHandler(new DefaultInputHandler() {
            @Override
            public void keyPressed(KeyEvent keyEvent) {
                KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(keyEvent);
                if (keyStroke != null) {
                    // _actions is the base pane's action map; its values are cast unchecked to
                    // Action so their accelerators can be compared with the pressed key.
                    Collection<Action> actions = (Collection<Action>) (Collection) DiffEditorPane.this._actions.values();
                    for (Action action : actions) {
                        // The first action whose accelerator equals the key stroke runs, with the
                        // editor as the event source. The event is consumed so the editor does not
                        // also handle it; keys with no match fall through to the default handler.
                        if (Objects.equals(keyStroke, (KeyStroke) action.getValue(Action.ACCELERATOR_KEY))) {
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
     * For first, previous, next and last this sets the icon, tooltip and accelerator from the
     * lookups below. Any other name leaves the action unchanged, because each lookup then returns
     * null.
     */
    protected Action customizeAction(Action action, String n) {
        Icon icon = this.getIcon(n);
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, icon);
        }
        String tooltip = this.getTooltip(n);
        if (tooltip != null) {
            action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        }
        KeyStroke keyStroke = this.getKeyStroke(n);
        if (keyStroke != null) {
            action.putValue(Action.ACCELERATOR_KEY, keyStroke);
        }
        return action;
    }

    protected AbstractButton createButton(Action action) {
        AbstractButton button = new JButton(action);
        // The component name comes from the action command; String.valueOf turns a missing command
        // into the text null.
        button.setName(String.valueOf(action.getValue(Action.ACTION_COMMAND_KEY)));
        button.setDisabledIcon((Icon) action.getValue(DISABLED_ICON_KEY));
        // Clicking the button does not take focus from the editor, so the editor's key handling
        // stays active after a click.
        button.setRequestFocusEnabled(false);
        AutoRepeatButtonUtils.install(button, 50, 200);
        ToolbarAction.applySize(false, button);
        ToolbarAction.setTooltip(button, action);
        return button;
    }

    /**
     * Returns null for any name other than the four navigation actions.
     */
    private Icon getIcon(String n) {
        switch (n) {
            case "first": {
                return firstIcon;
            }
            case "previous": {
                return previousIcon;
            }
            case "next": {
                return nextIcon;
            }
            case "last": {
                return lastIcon;
            }
        }
        return null;
    }

    private String getTooltip(String n) {
        switch (n) {
            case "first": {
                return "Go to the first change";
            }
            case "previous": {
                return "Go to the previous change";
            }
            case "next": {
                return "Go to the next change";
            }
            case "last": {
                return "Go to the last change";
            }
        }
        return null;
    }

    /**
     * Key codes 38 and 40 are the up and down arrows; modifier 512 is Alt and 576 adds Shift.
     * Alt+Up and Alt+Down step through changes, while Alt+Shift+Up and Alt+Shift+Down jump to the
     * first and last change.
     */
    private KeyStroke getKeyStroke(String n) {
        switch (n) {
            case "first": {
                return KeyStroke.getKeyStroke(38, 576);
            }
            case "previous": {
                return KeyStroke.getKeyStroke(38, 512);
            }
            case "next": {
                return KeyStroke.getKeyStroke(40, 512);
            }
            case "last": {
                return KeyStroke.getKeyStroke(40, 576);
            }
        }
        return null;
    }
}
