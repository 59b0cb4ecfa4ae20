/*
 * Editor action labelled Redo, with a tooltip, small and large icons and toolbar text, that calls
 * redo on the editor when triggered.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class RedoAction extends BaseEditorAction<TextEditor> {

    public RedoAction(TextEditor textEditor) {
        super(textEditor);
        
        putValue(Action.NAME, "Redo");
        putValue(Action.SHORT_DESCRIPTION, "Redo undone changes in the editor");
        // The icons come from the framework's undo RedoAction, which shares this class's simple
        // name; the full package name keeps the two apart.
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.undo.RedoAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.undo.RedoAction.largeIcon);
        putValue("toolbarText", "Redo");
    }

    @Override
    protected String getShortcutName() {
        return "Redo";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().redo();
    }

}
