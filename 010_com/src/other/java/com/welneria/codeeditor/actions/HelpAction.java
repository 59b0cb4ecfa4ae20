/*
 * Help command bound to a TextEditor that calls the editor's showHelp.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

public class HelpAction extends EditorAction<TextEditor> {
    
    public HelpAction(TextEditor textEditor) {
        super(textEditor);
        // The tooltip and toolbar label come from the framework Messages bundle and the icon from
        // the framework's Icons.HELP, so any TextEditor can offer it.
        putValue(SHORT_DESCRIPTION, Messages.getString("help.description"));
        Icons.HELP.install(this);
        setToolbarText(Messages.getString("help.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.HELP;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().showHelp();
    }
}
