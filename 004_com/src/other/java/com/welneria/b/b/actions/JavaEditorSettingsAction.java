/*
 * Swing action with a translated label and the placeholder icon; firing it calls
 * showEditorSettings on the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

@SuppressWarnings("rawtypes")
public class JavaEditorSettingsAction extends EditorAction<CodeEditor> {
    public JavaEditorSettingsAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("java.editor.settings.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        getGroupSize().showEditorSettings();
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name, which does not change with the translated NAME value.
        return "Java Editor Settings";
    }
}
