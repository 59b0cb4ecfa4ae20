/*
 * Deletes from the caret to the end of the word. The call is posted with invokeLater, so the edit
 * runs once the current event has been handled.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteWordAction extends EditorAction<ScriptEditorPane> {

    public DeleteWordAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Delete to Word End");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        // Key for the accelerator lookup in the active shortcut schema.
        return "Delete to Word End";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                getEditor().deleteWord();
            }
        });
    }

}
