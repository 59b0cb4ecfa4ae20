/*
 * Returns the quickFix key of KeymapManager, uses the empty common icon, and when triggered asks
 * the editor for quick fixes.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class ShowCompletionAction extends EditorAction<BaseCodeEditor> {

    public ShowCompletionAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.quickFix;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast fixes the parameter type to Point for the null argument.
        getEditor().showQuickFixes((Point) null);
    }
}
