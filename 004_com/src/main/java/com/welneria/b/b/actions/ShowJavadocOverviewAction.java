/*
 * Swing action with a translated label and the placeholder icon; firing it calls
 * showJavadocOverview on the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class ShowJavadocOverviewAction extends EditorAction<CodeEditor> {
    public ShowJavadocOverviewAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("javadoc.overview.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    /**
     * Fixed tracking name, kept apart from the translated label.
     */
    @Override
    protected String getTrackingName() {
        return "Show Javadoc Overview";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().showJavadocOverview();
    }
}
