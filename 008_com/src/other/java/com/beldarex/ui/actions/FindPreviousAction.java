/*
 * Moves to the previous match in the editor. It uses a default icon, and its accelerator is looked
 * up under the same name it displays.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class FindPreviousAction extends EditorAction<ScriptEditorPane> {

    public FindPreviousAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Find Previous Occurrence");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Find Previous Occurrence";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().findPrevious();
    }

}
