/*
 * Command bound to a CodeEditor2 that starts the editor's quick search.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class QuickSearchAction extends EditorAction<CodeEditor2> {
    
    public QuickSearchAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // Only a blank small icon is set, with no tooltip or toolbar text.
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.QUICK_SEARCH;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The argument is always an empty string; nothing from the event is passed on.
        currentSize().quickSearch("");
    }
}
