/*
 * Cut command bound to a TextEditor that hands the work to the editor's clipboardCut.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.CutCommand;

import java.awt.event.ActionEvent;

public class CutAction extends EditorAction<TextEditor> {
    
    public CutAction(TextEditor textEditor) {
        super(textEditor);
        // The tooltip and toolbar label come from the framework Messages bundle and the icon from
        // the shared CutCommand, so they match cut commands elsewhere in the framework.
        putValue(SHORT_DESCRIPTION, Messages.getString("cut.description"));
        CutCommand.ICON.install(this);
        setToolbarText(Messages.getString("cut.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.CUT;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().clipboardCut();
    }
}
