/*
 * Reloads the editor's shortcuts on demand and then announces a shortcut schema change through the
 * editor's schema manager, so that every listener registered with that manager is notified.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.awt.event.ActionEvent;

public class ShortcutReloadAction extends EditorAction<CodeEditor2> {
    /**
     * Event id attached to each schema-changed event this action fires.
     */
    public static final int SHORTCUT_SCHEMA_CHANGED_ID = 9199;
    
    public ShortcutReloadAction(CodeEditor2 codeEditor) {
        super(codeEditor);
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        CodeEditor2 codeEditor = currentSize();
        // The reload comes first, so any listener run by the event fires only after
        // reloadShortcuts has returned.
        codeEditor.reloadShortcuts();
        ShortcutSchemaManager manager = getShortcutManager();
        // Without a manager the reload still happens, but nothing is announced.
        if (manager != null) {
            manager.fireShortcutSchemaChanged(new ShortcutSchemaEvent(this, SHORTCUT_SCHEMA_CHANGED_ID, manager.getActiveShortcutSchemaName()));
        }
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.SHORTCUT_RELOAD;
    }
}
