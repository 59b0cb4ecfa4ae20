/*
 * Undoes the most recent edit by calling undo on the KeyMapEditor passed at construction. It has a
 * label, tooltip and icons for menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

/**
 * Undoes last change in the editor.
 */
public class UndoAction extends BaseEditorAction {

    public UndoAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Undo");
        putValue(SHORT_DESCRIPTION, "Undo changes in the editor");
        // Reuses the framework undo package's icons, named in full because that class has the same
        // simple name as this one.
        putValue(SMALL_ICON, com.welneria.framework.gui.undo.UndoAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.undo.UndoAction.largeIcon);
        putValue("toolbarText", "Undo");
    }
    
    @Override
    protected String getShortcutName() {
        return "Undo";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).undo();
    }

}
