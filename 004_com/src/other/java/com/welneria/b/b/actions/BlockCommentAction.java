/*
 * Swing action with a translated label and the placeholder icon; firing it calls blockComments on
 * the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class BlockCommentAction extends EditorAction<CodeEditor> {
    public BlockCommentAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("block.comment.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name, kept apart from the translated label.
        return "Block Comments";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().blockComments();
    }
}
