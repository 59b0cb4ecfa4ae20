/*
 * Copies the editor selection to the clipboard. Besides a name and tooltip, it sets a large icon
 * and toolbar text for toolbar display, and its accelerator comes from the schema entry named by
 * getActionName.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.clipboard.CopyIcons;

import java.awt.event.ActionEvent;

public class CopyAction extends EditorAction<ScriptEditorPane>  {

    public CopyAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy selected text to clipboard");
        putValue(SMALL_ICON, CopyIcons.smallIcon);
        putValue("largeIcon", CopyIcons.largeIcon);
        putValue("toolbarText", "Copy");
    }

    @Override
    protected String getActionName() {
        return "Clipboard Copy";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().clipboardCopy();
    }

}
