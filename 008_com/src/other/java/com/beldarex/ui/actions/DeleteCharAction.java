/*
 * Deletes a character in the editor. The call is posted with invokeLater, so the edit runs only
 * after the event that triggered the action has been fully processed.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteCharAction extends EditorAction<ScriptEditorPane> {

    public DeleteCharAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Delete");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        // Key that EditorAction.getValue looks up in the active shortcut schema.
        return "Delete";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                getEditor().deleteChar();
            }
        });
    }

}
