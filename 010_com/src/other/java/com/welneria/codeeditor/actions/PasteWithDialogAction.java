/*
 * Command bound to a CodeEditor2 that calls the editor's pasteWithDialog.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class PasteWithDialogAction extends EditorAction<CodeEditor2> {
    
    public PasteWithDialogAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // Only a blank small icon is set, with no tooltip or toolbar text.
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.PASTE_WITH_DIALOG;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().pasteWithDialog();
    }
}
