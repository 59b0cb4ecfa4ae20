/*
 * Undo command bound to a TextEditor that forwards to the editor's undo.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.undo.UndoCommand;

import java.awt.event.ActionEvent;

public class UndoAction extends EditorAction<TextEditor> {
    
    public UndoAction(TextEditor textEditor) {
        super(textEditor);
        
        putValue(SHORT_DESCRIPTION, Messages.getString("undo.description"));
        UndoCommand.ICON.install(this);
        // The tooltip and label come from the framework Messages bundle; the toolbar text uses the
        // undo.toolbar key, where the clipboard actions use their .action keys.
        setToolbarText(Messages.getString("undo.toolbar"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.UNDO;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().undo();
    }
}
