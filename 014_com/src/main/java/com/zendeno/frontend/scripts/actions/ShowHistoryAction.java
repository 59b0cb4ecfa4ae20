/*
 * Opens the script history browser for the editor's current method and, when the user picks an
 * entry, replaces the editor text with that entry's code. The dialog is built once, on first use,
 * and then reused. Each invocation re-targets it to the editor's method selection before showing
 * it.
 */
package com.zendeno.frontend.scripts.actions;

import com.welneria.codeeditor.action.EditorAction;
import com.welneria.codeeditor.completion2.ScriptEditorPanel;
import com.zendeno.frontend.script.dialog.ScriptTextEditor;
import com.zendeno.frontend.scripts.history.ScriptHistoryBrowser;
import com.zendeno.frontend.scripts.history.ScriptHistoryEntry;

import java.awt.event.ActionEvent;

public class ShowHistoryAction extends EditorAction<ScriptTextEditor> {
    private ScriptHistoryBrowser dialog;

    public ShowHistoryAction(ScriptTextEditor editor) {
        super(editor);

        putValue(NAME, "Show History");
        putValue(SHORT_DESCRIPTION, "Show script history and replace the current script with a previously used script");

        putValue(SMALL_ICON, ScriptEditorPanel.SMALL_ICON);
        putValue("largeIcon", ScriptEditorPanel.MEDIUM_ICON);
        putValue("toolbarText", new String[]{"Show", "History"});
    }

    protected String getActionKey() {
        return "Show History";
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog is created lazily and kept in the field, so later invocations show the same
        // window again.
        if (dialog == null)
            dialog = new ScriptHistoryBrowser(getEditor().getOwner());

        // This must run before showing: it reloads the model when the method differs from last
        // time and selects that method's folder.
        dialog.selectTarget(getEditor().getMethodSelection());

        ScriptHistoryEntry newEntry = dialog.showAndGetSelection();
        // A null result leaves the editor text untouched.
        if (newEntry != null)
            getEditor().setText(newEntry.getCode());
    }

}
