/*
 * Editor action that opens the script history panel and replaces the editor's text with the code
 * of the chosen record. The panel is created once, on first use, and reused.
 */
package com.zendeno.frontend.script.history2;

import com.zendeno.frontend.scripteditor.ScriptEditor;
import com.zendeno.frontend.script.history.HistoryRecord;
import com.zendeno.frontend.script.history.ScriptHistoryPanel;
import com.zaldevex.editor.ScriptEditorDialog;
import com.beldarex.ui.actions.EditorAction;

import java.awt.event.ActionEvent;

public class ShowHistoryAction extends EditorAction<ScriptEditor> {
    private ScriptHistoryPanel historyDialog;

    public ShowHistoryAction(ScriptEditor scriptEditor) {
        super(scriptEditor);
        putValue(NAME, "Show History");
        putValue(SHORT_DESCRIPTION, "Show script history and replace the current script with a previously used script");
        putValue(SMALL_ICON, ScriptEditorDialog.smallIcon);
        putValue("largeIcon", ScriptEditorDialog.mediumIcon);
        putValue("toolbarText", new String[] { "Show", "History" });
    }

    @Override
    protected String getActionName() {
        return "Show History";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Created with the editor's owner window and kept for later runs of the action.
        if (historyDialog == null)
            historyDialog = ScriptHistoryPanel.create(getEditor().getOwnerWindow());

        // Passes the editor's current selection to the history panel.
        historyDialog.selectScript(getEditor().getSelectedMethods());

        HistoryRecord selectedRecord = historyDialog.getSelectedRecord();
        // A null record after selection leaves the editor text unchanged.
        if (selectedRecord != null)
            getEditor().setText(selectedRecord.getCode());
    }

}
