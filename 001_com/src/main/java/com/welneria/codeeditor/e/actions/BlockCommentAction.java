/*
 * Returns the blockComment key of KeymapManager, uses the empty common icon, and when triggered
 * calls the editor's blockComments with no state of its own.
 */
package com.welneria.codeeditor.e.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.BaseCodeEditor;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

public class BlockCommentAction extends EditorAction<BaseCodeEditor> {

    public BlockCommentAction(BaseCodeEditor editor) {
        super(editor);
        putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.blockComment;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().blockComments();
    }
}
