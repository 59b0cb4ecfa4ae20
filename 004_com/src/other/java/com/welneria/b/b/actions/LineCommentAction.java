/*
 * Swing action with a translated label and the placeholder icon; firing it calls lineComments on
 * the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class LineCommentAction extends EditorAction<CodeEditor> {
    public LineCommentAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("line.comment.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name, kept apart from the translated label.
        return "Line Comments";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().lineComments();
    }
}
