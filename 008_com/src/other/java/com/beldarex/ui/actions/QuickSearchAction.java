/*
 * Starts the editor's quick search, passing an empty string as the argument. The accelerator is
 * looked up under Quick Search.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class QuickSearchAction extends EditorAction<ScriptEditorPane> {

    public QuickSearchAction(ScriptEditorPane editor) {
        super(editor);
        putValue(NAME, "Quick Search");
        putValue(SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionName() {
        return "Quick Search";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().quickSearch("");
    }

}
