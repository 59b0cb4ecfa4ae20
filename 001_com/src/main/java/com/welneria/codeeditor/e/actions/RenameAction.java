/*
 * Returns the parameterInfo key of KeymapManager, uses the empty common icon, and when triggered
 * calls the editor's showParameterHints with no arguments.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class RenameAction extends EditorAction<BaseCodeEditor> {
    public RenameAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.parameterInfo;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().showParameterHints();
    }
}
