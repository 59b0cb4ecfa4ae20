/*
 * Command bound to a CodeEditor2 that calls the editor's duplicateSelection.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class DuplicateAction extends EditorAction<CodeEditor2> {
    
    public DuplicateAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // Only a blank small icon is set, with no tooltip or toolbar text.
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.DUPLICATE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs at once on the calling thread, unlike the delete actions, which defer through
        // invokeLater.
        currentSize().duplicateSelection();
    }
}
