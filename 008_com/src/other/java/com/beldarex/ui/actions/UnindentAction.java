/*
 * Unindents the selected lines in the editor. Its shortcut is looked up under Unindent Selection,
 * the same text as its label.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class UnindentAction extends EditorAction<ScriptEditorPane> {

    public UnindentAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Unindent Selection");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Unindent Selection";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().unindentSelection();
    }

}
