/*
 * Asks the editor to prompt for a line and jump there. The shortcut key "Goto Line" is a different
 * string from the displayed name "Go To Line".
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class GotoLineAction extends EditorAction<ScriptEditorPane> {

    public GotoLineAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Go To Line");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Goto Line";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().promptGotoLine();
    }

}
