/*
 * Editor action labelled Quick Search, with an empty placeholder icon, that starts a quick search
 * through the object returned by getButtonSize.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

@SuppressWarnings("serial")
public class QuickSearchAction extends BaseEditorAction<TextEditor> {
    public QuickSearchAction(TextEditor textEditor) {
        super(textEditor);
        putValue(Action.NAME, "Quick Search");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName() {
        return "Quick Search";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The search always starts from an empty string.
        getButtonSize().quickSearch("");
    }

}
