/*
 * Duplicates the editor selection. The accelerator is looked up under the schema key returned by
 * getActionName, which is a different string from the displayed name.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class DuplicateSelectionAction extends EditorAction<ScriptEditorPane> {

    public DuplicateSelectionAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Duplicate Selection");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Duplication Selection";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().duplicateSelection();
    }

}
