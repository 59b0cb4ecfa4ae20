/*
 * Redo command bound to a TextEditor that forwards to the editor's redo.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.undo.RedoCommand;

import java.awt.event.ActionEvent;

public class RedoAction extends EditorAction<TextEditor> {
    
    public RedoAction(TextEditor textEditor) {
        super(textEditor);
        putValue(SHORT_DESCRIPTION, Messages.getString("redo.description"));
        RedoCommand.ICON.install(this);
        // The tooltip and label come from the framework Messages bundle; the toolbar text uses the
        // redo.toolbar key, where the clipboard actions use their .action keys.
        setToolbarText(Messages.getString("redo.toolbar"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.REDO;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().redo();
    }
}
