/*
 * Selects the word at the caret in the editor. The accelerator is looked up under the same name it
 * displays.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class SelectWordAction extends EditorAction<ScriptEditorPane> {

    public SelectWordAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Select Word at Caret");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Select Word at Caret";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().selectWord();
    }

}
