/*
 * Pastes clipboard content into the editor by calling clipboardPaste on its ScriptModel, using
 * localized texts and the framework paste icons in the same pattern as the copy and cut actions.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PasteAction extends EditorAction<ScriptModel> {
    public PasteAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("paste.description"));
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.clipboard.PasteAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.PasteAction.largeIcon);
        setActionName(Messages.getString("paste.action"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.paste;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs directly on the calling thread, and all handling of the clipboard content is left
        // to the model.
        getEditor().clipboardPaste();
    }
}
