/*
 * Editor action labelled Paste With Dialog, with an empty placeholder icon. It reports its own
 * shortcut name and, when triggered, calls pasteWithDialog on the object returned by
 * getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class PasteWithDialogAction extends BaseEditorAction<TextEditor> {
    public PasteWithDialogAction(TextEditor textEditor) {
        super(textEditor);
        putValue(Action.NAME, "Paste With Dialog");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName() {
        return "Clipboard Paste with Dialog";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getButtonSize().pasteWithDialog();
    }

}
