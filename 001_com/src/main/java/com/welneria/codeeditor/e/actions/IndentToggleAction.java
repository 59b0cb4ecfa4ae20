/*
 * Returns the completeCode key of KeymapManager, uses the empty common icon, and when triggered
 * opens completion on the editor.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

/**
 * Action to show auto-completion popup
 */
public class IndentToggleAction extends EditorAction<BaseCodeEditor> {

    public IndentToggleAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.completeCode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The two flags are fixed as true and false for every trigger.
        getEditor().showCompletion(true, false);
    }
}
