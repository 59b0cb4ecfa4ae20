/*
 * Returns the javaEditorSettings key of KeymapManager, uses the empty common icon, and when
 * triggered calls the editor's openSettings with no arguments.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class ShowReplaceAction extends EditorAction<BaseCodeEditor> {

    public ShowReplaceAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().openSettings();
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.javaEditorSettings;
    }
}
