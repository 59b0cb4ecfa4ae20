/*
 * Opens the editor's find function by calling find on the KeyMapEditor passed at construction. It
 * sets a name, tooltip, toolbar text and icons so it can appear in menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.quicksearch.SearchAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Performs a find action on the editor.
 */
public class FindAction extends BaseEditorAction {

    /**
     * The icons come from the framework's quick search action and are read once, when the class
     * loads.
     */
    private static final Icon FIND_SMALL_ICON = SearchAction.smallIcon;
    private static final Icon FIND_LARGE_ICON = SearchAction.largeIcon;

    public FindAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Find");
        putValue(SHORT_DESCRIPTION, "Find text");
        putValue(SMALL_ICON, FIND_SMALL_ICON);
        putValue("largeIcon", FIND_LARGE_ICON);
        putValue("toolbarText", "Find");
    }

    @Override
    protected String getShortcutName() {
        // BaseEditorAction looks up this name in the active shortcut schema to find the
        // accelerator keystroke.
        return "Find";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).find();
    }

}
