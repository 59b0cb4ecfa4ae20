/*
 * Swing action whose label comes from the editor message bundle and which uses the placeholder
 * icon; firing it calls rescanCustomCode on the object returned by getGroupSize().
 */
package com.welneria.b.b.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditor;
import com.welneria.bundle.editor.actions.EditorAction;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

/**
 * The raw CodeEditor type is used as the generic argument, so rawtypes warnings are suppressed.
 */
@SuppressWarnings("rawtypes")
public class RescanCustomCodeAction extends EditorAction<CodeEditor> {
    public RescanCustomCodeAction(CodeEditor editor) {
        super(editor);
        putValue(NAME, EditorMessages.getString("rescan.custom.code.action"));
        putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
    }

    @Override
    protected String getTrackingName() {
        // Fixed tracking name that does not change with the translated label.
        return "Rescan Custom Code Class Files";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getGroupSize().rescanCustomCode();
    }
}
