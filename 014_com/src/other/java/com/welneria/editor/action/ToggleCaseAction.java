/*
 * Editor action labelled Toggle Case, with an empty placeholder icon, that calls toggleCase on the
 * object from getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class ToggleCaseAction extends BaseEditorAction<TextEditor> {
    public ToggleCaseAction(TextEditor textEditor) {
        super(textEditor);
        putValue(Action.NAME, "Toggle Case");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName() {
        return "Toggle Case";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getButtonSize().toggleCase();
    }

    @Override
    public void refresh() {
        // Enabled only while the selection model has a selection; the state changes only when
        // refresh is called.
        setEnabled(getButtonSize().getSelectionModel().hasSelection());
    }

}
