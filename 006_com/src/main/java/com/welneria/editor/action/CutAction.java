/*
 * Moves the editor's selection to the clipboard by calling clipboardCut on the KeyMapEditor passed
 * at construction, and shows a label, tooltip and icons in menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

/**
 * Cuts the selected text to the clipboard.
 */
public class CutAction extends BaseEditorAction {

    public CutAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Cut");
        putValue(SHORT_DESCRIPTION, "Cut selected text to clipboard");
        // Reuses the framework clipboard action's icons, named in full because that class has the
        // same simple name as this one.
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.CutAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CutAction.largeIcon);
        putValue("toolbarText", "Cut");
    }
    
    @Override
    protected String getShortcutName() {
        // BaseEditorAction looks up this name in the active shortcut schema to find the
        // accelerator keystroke.
        return "Clipboard Cut";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).clipboardCut();
    }

}
