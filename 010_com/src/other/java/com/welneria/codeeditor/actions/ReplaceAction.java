/*
 * Replace command bound to a CodeEditor2 that calls the editor's replace.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.Icons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.ActionIcon;

import java.awt.event.ActionEvent;

public class ReplaceAction extends EditorAction<CodeEditor2> {
    /**
     * Loaded once, when the class initializes, and then installed on every ReplaceAction. It comes
     * from the code editor's own Icons, not from the framework's.
     */
    private static final ActionIcon replaceIcon = Icons.load("replace.svg");
    
    public ReplaceAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // The tooltip and toolbar label come from the editor's EditorMessages bundle.
        putValue(SHORT_DESCRIPTION, EditorMessages.getString("replace.description"));
        replaceIcon.install(this);
        setToolbarText(EditorMessages.getString("replace.action"));
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.REPLACE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().replace();
    }
}
