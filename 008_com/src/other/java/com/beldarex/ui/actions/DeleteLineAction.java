/*
 * Deletes the line at the caret. The call is posted to the event queue with invokeLater, so it
 * runs after the triggering event finishes, not during it.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteLineAction extends EditorAction<ScriptEditorPane> {

    public DeleteLineAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Delete Current Line");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        // Key for the accelerator lookup in the active shortcut schema.
        return "Delete Current Line";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            
            @Override
            public void run() {
                getEditor().deleteLine();
            }
        });
    }

}
