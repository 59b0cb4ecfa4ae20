/*
 * Swing action with a translated label and the placeholder icon; firing it calls showJavadoc on
 * the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class ShowJavadocAction extends EditorAction<CodeEditor> {
    public ShowJavadocAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("show.javadoc.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    /**
     * The tracking name is a fixed string, separate from the translated NAME value set in the
     * constructor.
     */
    @Override
    protected String getTrackingName() {
        return "Show Javadoc";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().showJavadoc();
    }
}
