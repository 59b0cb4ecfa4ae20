/*
 * Editor action that opens the script history for the tab's current target; when the user picks an
 * entry, it replaces the editor text with that entry's code.
 */
package com.zendeno.frontend.scripts.classpath;

import com.welneria.editor.action2.EditorAction;
import com.welneria.script.editor.AbstractScriptPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.scripteditor.ScriptEditorPane;
import com.zendeno.frontend.scripts.history.HistoryEntry;
import com.zendeno.frontend.scripts.history.ScriptHistoryDialog;

import java.awt.event.ActionEvent;

public class ShowHistoryAction extends EditorAction<ScriptEditorPane> {
    private ScriptHistoryDialog historyDialog;

    public ShowHistoryAction(ScriptEditorPane tabPanel) {
        super(tabPanel);

        setActionText(FrontendMessages.getMessage("show.history.action"));
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.history.description"));
        putValue(SMALL_ICON, AbstractScriptPanel.smallIcon);
        putValue("largeIcon", AbstractScriptPanel.mediumIcon);
        setToolbarText(FrontendMessages.getMessage("show.history.toolbar"));
    }

    @Override
    protected String getActionName() {
        return "Show History";
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog is built on first use and kept, so later invocations reuse the same window;
        // selectMethod points it at the current target each time.
        if (historyDialog == null) {
            historyDialog = new ScriptHistoryDialog(getTabPanel().getOwnerWindow());
        }

        historyDialog.selectMethod(getTabPanel().getTarget());

        HistoryEntry selected = historyDialog.selectOne();
        // A null result leaves the editor text as it was.
        if (selected != null) {
            getTabPanel().setText(selected.getCode());
        }
    }
}
