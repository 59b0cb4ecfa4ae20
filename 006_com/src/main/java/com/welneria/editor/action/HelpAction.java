/*
 * Shows the editor's help by calling showHelp on the KeyMapEditor passed at construction. It
 * carries a name, tooltip, toolbar text and two icon sizes, so it can sit in menus and toolbars.
 */
package com.welneria.editor.action;

import com.welneria.icons.IconLoader;
import com.welneria.editor.keymap.KeyMapEditor;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Shows help for the editor.
 */
public class HelpAction extends BaseEditorAction {

    /**
     * The icons.
     */
    private static final Icon HELP_SMALL_ICON = IconLoader.loadIcon("help_16.png");
    /**
     * IconLoader loads both icons by file name once, when the class initialises, and all instances
     * share them.
     */
    private static final Icon HELP_LARGE_ICON = IconLoader.loadIcon("help_24.png");

    /**
     * Constructor.
     * @param editor The handled editor.
     */
    public HelpAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Help");
        putValue(SHORT_DESCRIPTION, "Show Help");
        putValue(SMALL_ICON, HELP_SMALL_ICON);
        // "largeIcon" and "toolbarText" are plain string keys, not standard Swing Action keys.
        putValue("largeIcon", HELP_LARGE_ICON);
        putValue("toolbarText", "Help");
    }

    @Override
    protected String getShortcutName() {
        // BaseEditorAction looks up this name in the active shortcut schema to find the
        // accelerator keystroke.
        return "Help";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).showHelp();
    }
}
