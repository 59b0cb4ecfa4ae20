/*
 * Indents the selected lines in the editor. Its shortcut is looked up under Indent Selection, the
 * same text as its label.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class IndentAction extends EditorAction<ScriptEditorPane> {

    public IndentAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Indent Selection");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Indent Selection";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().indentSelection();
    }

}
