/*
 * Editor action labelled Select Word at Caret, with an empty placeholder icon, that calls
 * selectWord on the object returned by getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class SelectWordAction extends BaseEditorAction<TextEditor> {
    public SelectWordAction(TextEditor textEditor) {
        super(textEditor);
        putValue(Action.NAME, "Select Word at Caret");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName() {
        return "Select Word at Caret";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getButtonSize().selectWord();
    }

}
