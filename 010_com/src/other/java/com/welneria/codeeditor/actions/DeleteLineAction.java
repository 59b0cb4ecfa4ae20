/*
 * Command bound to a CodeEditor2 that calls the editor's deleteLine, deferred to a later event on
 * the Swing event thread.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.keymap.ActionIds;
import com.welneria.codeeditor.editor.CodeEditor2;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteLineAction extends EditorAction<CodeEditor2> {
    
    public DeleteLineAction(CodeEditor2 codeEditor2) {
        super(codeEditor2);
        // Only a blank small icon is set, with no tooltip or toolbar text.
        putValue(SMALL_ICON, GuiUtils.BLANK_ICON);
    }
    
    @Override
    protected String getActionId() {
        return ActionIds.DELETE_LINE;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // invokeLater queues the call, so it runs only after the current event, such as the key
        // press that fired this action, has finished dispatching.
        SwingUtilities.invokeLater(() -> {
            currentSize().deleteLine();
        });
    }
}
