/*
 * Redoes the most recently undone edit by calling redo on the KeyMapEditor passed at construction.
 * It has a label, tooltip and icons for menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

/**
 * Redoes last undone edit.
 */
public class RedoAction extends BaseEditorAction {

    public RedoAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Redo");
        putValue(SHORT_DESCRIPTION, "Redo undone changes in the editor");
        // Reuses the framework undo package's icons, named in full because that class has the same
        // simple name as this one.
        putValue(SMALL_ICON, com.welneria.framework.gui.undo.RedoAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.undo.RedoAction.largeIcon);
        putValue("toolbarText", "Redo");
    }
    
    @Override
    protected String getShortcutName() {
        return "Redo";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).redo();
    }

}
