/*
 * Selects all text in the editor. It uses a default icon and the shortcut schema key Select All.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class SelectAllAction extends EditorAction<ScriptEditorPane> {

    public SelectAllAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Select All");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Select All";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().selectAll();
    }

}
