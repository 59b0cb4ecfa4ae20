package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Shows the keymap dialog, then tells schema listeners, so every action refreshes its accelerator.
 */
public class ShortcutSchemaAction extends EditorAction<ScriptPane> {
    /**
     * Event id used to mark schema-change events fired by this action.
     */
    public static final int EVENT_ID = 9199;

    public ShortcutSchemaAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // The modal keymap dialog must close first, so listeners read the new keymap when notified.
        getEditor().showKeyMap();
        // notify the shortcut schema listeners of the reloaded keymap
        ShortcutSchemaManager manager = getShortcutSchemaManager();
        if (manager != null)
            manager.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, EVENT_ID, manager.getActiveShortcutSchemaName()));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.keyMap;
    }
}
