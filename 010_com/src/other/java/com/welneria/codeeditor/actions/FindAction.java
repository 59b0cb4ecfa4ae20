/*
 * Find command bound to a CodeEditor2 that opens the editor's find through find().
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.Icons;

import java.awt.event.ActionEvent;

public class FindAction extends EditorAction<CodeEditor2> {
    
    public FindAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // The tooltip and label come from the editor's own EditorMessages bundle, while the icon
        // is the framework's Icons.FIND.
        putValue(SHORT_DESCRIPTION, EditorMessages.getString("find.description"));
        Icons.FIND.install(this);
        setToolbarText(EditorMessages.getString("find.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.FIND;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().find();
    }
}
