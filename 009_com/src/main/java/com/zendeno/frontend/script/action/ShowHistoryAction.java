/*
 * Editor action that replaces the script text with one picked from the saved history. It opens a
 * ScriptHistoryDialog focused on the text pane's current selection and, when the user picks an
 * entry, writes that entry's code into the pane.
 */
package com.zendeno.frontend.script.action;

import com.welneria.codeeditor.action.base.EditorAction;
import com.welneria.codeeditor.ui.EditorIcons;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.script.ScriptKeymap;
import com.zendeno.frontend.script.ScriptTextPane;
import com.zendeno.frontend.script.history.HistoryEntry;
import com.zendeno.frontend.script.history.ScriptHistoryDialog;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * This action allows the user to select a script from its history
 */
public class ShowHistoryAction extends EditorAction<ScriptTextPane> {
    /**
     * Created on the first trigger and reused afterwards, so the dialog keeps its state between
     * uses.
     */
    private ScriptHistoryDialog historyDialog;

    public ShowHistoryAction(ScriptTextPane showHistoryAction) {
        super(showHistoryAction);

        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.history.description"));
        putValue(Action.SMALL_ICON, EditorIcons.HISTORY_ICON);
        putValue("largeIcon", EditorIcons.HISTORY_ICON_LARGE);
        setToolBarText(FrontendMessages.getMessage("show.history.toolbar"));
    }

    @Override
    protected String getActionId() {
        return ScriptKeymap.SHOW_HISTORY_ACTION;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (historyDialog == null)
            historyDialog = new ScriptHistoryDialog(getTextPane().getParentWindow());

        historyDialog.selectEntry(getTextPane().getSelection());

        // A null result, such as from a cancelled dialog, leaves the editor text untouched.
        HistoryEntry selection = historyDialog.showSelectionDialog();
        if (selection != null)
            getTextPane().setText(selection.getCode());
    }
}
