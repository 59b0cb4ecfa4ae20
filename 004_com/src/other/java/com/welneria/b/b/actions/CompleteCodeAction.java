/*
 * Swing action with a translated label and the placeholder icon; firing it calls
 * completeCode(true) on the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class CompleteCodeAction extends EditorAction<CodeEditor> {

    public CompleteCodeAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("complete.code.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name, kept apart from the translated label.
        return "Complete Code";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().completeCode(true);
    }
}
