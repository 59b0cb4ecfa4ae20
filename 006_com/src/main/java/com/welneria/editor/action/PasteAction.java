/*
 * Pastes clipboard text into the editor by calling clipboardPaste on the KeyMapEditor passed at
 * construction. It has a label, tooltip and icons for menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

/**
 * Pastes the clipboard text.
 */
public class PasteAction extends BaseEditorAction {

    public PasteAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Paste");
        putValue(SHORT_DESCRIPTION, "Paste copied text to clipboard");
        // Reuses the framework clipboard action's icons, named in full because that class has the
        // same simple name as this one.
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.PasteAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.PasteAction.largeIcon);
        putValue("toolbarText", "Paste");
    }
    
    @Override
    protected String getShortcutName() {
        return "Clipboard Paste";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).clipboardPaste();
    }

}
