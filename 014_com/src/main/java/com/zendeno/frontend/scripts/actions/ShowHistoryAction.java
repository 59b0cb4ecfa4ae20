package com.zendeno.frontend.scripts.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.javaeditor.ScriptEditorDialog;
import com.zendeno.frontend.script.dialog.ScriptTextEditor;
import com.zendeno.frontend.scripts.history.ScriptHistoryBrowser;
import com.zendeno.frontend.scripts.history.ScriptHistoryEntry;

import java.awt.event.ActionEvent;

/**
 * Editor action that lets the user pick an earlier script for the current target and put it into
 * the editor.
 */
public class ShowHistoryAction extends BaseEditorAction<ScriptTextEditor> {
    private ScriptHistoryBrowser dialog;

    public ShowHistoryAction(ScriptTextEditor editor) {
        super(editor);

        putValue(NAME, "Show History");
        putValue(SHORT_DESCRIPTION, "Show script history and replace the current script with a previously used script");

        putValue(SMALL_ICON, ScriptEditorDialog.SMALL_ICON);
        putValue("largeIcon", ScriptEditorDialog.MEDIUM_ICON);
        putValue("toolbarText", new String[]{"Show", "History"});
    }

    protected String getShortcutName() {
        return "Show History";
    }

    /**
     * The browser dialog is created on first use and reused afterwards. Cancelling leaves the
     * editor text unchanged.
     */
    public void actionPerformed(ActionEvent e) {
        if (dialog == null)
            dialog = new ScriptHistoryBrowser(getEditor().getOwner());

        dialog.selectTarget(getEditor().getMethodSelection());

        ScriptHistoryEntry newEntry = dialog.showAndGetSelection();
        if (newEntry != null)
            getEditor().setText(newEntry.getCode());
    }

}
