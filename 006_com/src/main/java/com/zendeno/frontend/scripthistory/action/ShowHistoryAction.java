package com.zendeno.frontend.scripthistory.action;

import com.welneria.editor.AbstractScriptDialog;
import com.welneria.editor.action.BaseEditorAction;
import com.zendeno.script.ScriptMethod;
import com.zendeno.frontend.scripts.editor.ScriptEditorPane;
import com.zendeno.frontend.scripthistory.ui.HistoryDialog;
import com.zendeno.frontend.scripthistory.ui.HistoryEntry;

import java.awt.event.ActionEvent;

/**
 * Opens the dialog to choose a script from the history.
 */
public class ShowHistoryAction extends BaseEditorAction
{
    private HistoryDialog dialog;

    public ShowHistoryAction(ScriptEditorPane view)
    {
        super(view);
        putValue(NAME, "Show History");
        putValue(SHORT_DESCRIPTION, "Show script history and replace the current script with a previously used script");
        putValue(SMALL_ICON, AbstractScriptDialog.SMALL_ICON);
        putValue("largeIcon", AbstractScriptDialog.MEDIUM_ICON);

        // toolbar label, one line per entry
        putValue("toolbarText", new String[] {"Show", "History"});
    }

    @Override
    protected String getShortcutName()
    {
        return "Show History";
    }

    public void actionPerformed(ActionEvent event)
    {
        ScriptEditorPane editor = (ScriptEditorPane) getEditor();
        // The dialog is created on first use and then reused, so later invocations keep its window
        // and tree.
        if (dialog == null)
            dialog = HistoryDialog.open(editor.getOwner());

        // The dialog reloads its tree only when this script differs from the one it showed last
        // time.
        ScriptMethod script = editor.initMouseHandlers();
        dialog.selectScript(script);
        
        Object entry = dialog.showAndGetSelection();
        // A null selection, such as after cancelling, or a signature node leaves the editor text unchanged.
        if (entry instanceof HistoryEntry)
            editor.setText(((HistoryEntry) entry).getCode());
    }
}
