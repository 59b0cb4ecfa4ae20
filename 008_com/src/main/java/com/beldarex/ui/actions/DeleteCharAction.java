package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.sylanex.widgets.ScreenUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Deletes one character, deferred onto the event queue like the other delete actions.
 */
public class DeleteCharAction extends EditorAction<ScriptEditorPane> {

    public DeleteCharAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Delete");
        putValue(SMALL_ICON, ScreenUtils.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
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
