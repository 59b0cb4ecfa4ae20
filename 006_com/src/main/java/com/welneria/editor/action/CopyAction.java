/*
 * Copies the editor's current selection to the clipboard by calling clipboardCopy on the
 * KeyMapEditor passed at construction, and shows a label, tooltip and icons in menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

/**
 * Copies the selected text to the clipboard.
 */
public class CopyAction extends BaseEditorAction {

    public CopyAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy selected text to clipboard");
        // Reuses the framework clipboard action's icons, named in full because that class has the
        // same simple name as this one.
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.CopyAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CopyAction.largeIcon);
        putValue("toolbarText", "Copy");
    }

    @Override
    protected String getShortcutName() {
        // BaseEditorAction looks up this name in the active shortcut schema to find the
        // accelerator keystroke.
        return "Clipboard Copy";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).clipboardCopy();
    }

}
