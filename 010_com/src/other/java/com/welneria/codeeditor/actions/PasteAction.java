/*
 * Paste command bound to a TextEditor that hands the work to the editor's clipboardPaste.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.PasteCommand;

import java.awt.event.ActionEvent;

public class PasteAction extends EditorAction<TextEditor> {
    
    public PasteAction(TextEditor textEditor) {
        super(textEditor);
        
        // The tooltip and toolbar label come from the framework Messages bundle and the icon from
        // the shared PasteCommand, so they match paste commands elsewhere in the framework.
        putValue(SHORT_DESCRIPTION, Messages.getString("paste.description"));
        PasteCommand.ICON.install(this);
        setToolbarText(Messages.getString("paste.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.PASTE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().clipboardPaste();
    }
}
