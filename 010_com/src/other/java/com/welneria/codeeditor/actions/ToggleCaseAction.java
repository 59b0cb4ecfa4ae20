/*
 * Command bound to a CodeEditor2 that calls the editor's toggleCase and is enabled only while a
 * selection exists.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class ToggleCaseAction extends EditorAction<CodeEditor2> {
    
    public ToggleCaseAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.TOGGLE_CASE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        currentSize().toggleCase();
    }
    
    @Override
    public void updateEnabled() {
        // The enabled state is updated only when updateEnabled is called; between calls it can lag
        // behind the editor's selection.
        setEnabled(currentSize().getSelectionModel().hasSelection());
    }
}
