/*
 * Editor action labelled Select All, with an empty placeholder icon, that calls selectAll on the
 * object returned by getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class SelectAllAction extends BaseEditorAction<TextEditor> {
    public SelectAllAction(TextEditor textEditor) {
        super(textEditor);
        putValue(Action.NAME, "Select All");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName() {
        return "Select All";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getButtonSize().selectAll();
    }

}
