/*
 * Opens the editor's find-and-replace function by calling replace on the KeyMapEditor passed at
 * construction. It has a label, tooltip, toolbar text and two icon sizes.
 */
package com.welneria.editor.action;

import com.welneria.icons.IconLoader;
import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Performs a replace action on the editor.
 */
public class ReplaceAction extends BaseEditorAction {

    /**
     * IconLoader loads both icons by file name once, when the class initialises, and all instances
     * share them.
     */
    private static final Icon REPLACE_SMALL_ICON = IconLoader.loadIcon("replace_16.png");
    private static final Icon REPLACE_LARGE_ICON = IconLoader.loadIcon("replace_24.png");

    public ReplaceAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Replace");
        putValue(SHORT_DESCRIPTION, "Find and replace text");
        putValue(SMALL_ICON, REPLACE_SMALL_ICON);
        putValue("largeIcon", REPLACE_LARGE_ICON);
        putValue("toolbarText", "Replace");
    }

    @Override
    protected String getShortcutName() {
        // BaseEditorAction looks up this name in the active shortcut schema to find the
        // accelerator keystroke.
        return "Replace";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).replace();
    }

}
