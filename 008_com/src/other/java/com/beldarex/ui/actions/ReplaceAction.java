/*
 * Opens the editor's find-and-replace. It loads its own small and large icons and sets a tooltip
 * and toolbar text, so it can be shown both in menus and on a toolbar.
 */
package com.beldarex.ui.actions;

import com.beldarex.IconLoader;
import com.beldarex.ui.ScriptEditorPane;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ReplaceAction extends EditorAction<ScriptEditorPane>{

    /**
     * Loaded once when the class is initialised and shared by every ReplaceAction: the replace_16
     * file is the small icon and the replace_24 file the large one.
     */
    private static final Icon replaceSmallIcon = IconLoader.load("replace_16.png");
    private static final Icon replaceLargeIcon = IconLoader.load("replace_24.png");

    public ReplaceAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Replace");
        putValue(SHORT_DESCRIPTION, "Find and replace text");
        putValue(SMALL_ICON, replaceSmallIcon);
        putValue("largeIcon", replaceLargeIcon);
        putValue("toolbarText", "Replace");
    }

    @Override
    protected String getActionName() {
        return "Replace";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().replace();
    }

}
