/*
 * Joins lines in the editor through joinLines. It uses a default icon and the shortcut schema key
 * Join Lines.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class JoinLinesAction extends EditorAction<ScriptEditorPane> {

    public JoinLinesAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Join Lines");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Join Lines";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().joinLines();
    }

}
