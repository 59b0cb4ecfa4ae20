/*
 * Pastes clipboard text into the editor. It sets a large icon and toolbar text for toolbar
 * display, and its accelerator is found under Clipboard Paste in the active schema.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.clipboard.PasteIcons;

import java.awt.event.ActionEvent;

public class PasteAction extends EditorAction<ScriptEditorPane> {

    public PasteAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Paste");
        putValue(SHORT_DESCRIPTION, "Paste copied text to clipboard");
        putValue(SMALL_ICON, PasteIcons.smallIcon);
        putValue("largeIcon", PasteIcons.largeIcon);
        putValue("toolbarText", "Paste");
    }

    @Override
    protected String getActionName() {
        return "Clipboard Paste";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().clipboardPaste();
    }

}
