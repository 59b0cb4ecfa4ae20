/*
 * Toggles the case of the editor's selection. The action is enabled only while the editor has a
 * selection.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class ToggleCaseAction extends EditorAction<ScriptEditorPane> {

    public ToggleCaseAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Toggle Case");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Toggle Case";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().toggleCase();
    }
    
    @Override
    public void updateEnabled() {
        // With no selection the action is disabled, so it is greyed out until text is selected.
        setEnabled( getEditor().getSelectionModel().hasSelection() );
    }

}
