/*
 * Pastes through the editor's dialog-based paste. Its accelerator comes from the schema entry
 * Clipboard Paste with Dialog.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class PasteWithDialogAction extends EditorAction<ScriptEditorPane> {

    public PasteWithDialogAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Paste With Dialog");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Clipboard Paste with Dialog";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().pasteWithDialog();
    }

}
