/*
 * Copy command bound to a TextEditor that hands the work to the editor's clipboardCopy.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.CopyCommand;

import java.awt.event.ActionEvent;

public class CopyAction extends EditorAction<TextEditor> {
    
    public CopyAction(TextEditor textEditor) {
        super(textEditor);
        // The tooltip and toolbar label come from the framework Messages bundle and the icon from
        // the shared CopyCommand, so they match copy commands elsewhere in the framework.
        putValue(SHORT_DESCRIPTION, Messages.getString("copy.description"));
        CopyCommand.ICON.install(this);
        setToolbarText(Messages.getString("copy.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.COPY;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().clipboardCopy();
    }
}
