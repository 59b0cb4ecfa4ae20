/*
 * Cuts the editor's current selection to the clipboard by calling clipboardCut on its ScriptModel,
 * with localized texts and the framework cut icons set the same way as in the copy action.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CutAction extends EditorAction<ScriptModel> {
    public CutAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("cut.description"));
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.clipboard.CutAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CutAction.largeIcon);
        setActionName(Messages.getString("cut.action"));
    }

    @Override
    protected String getActionKey() {
        // This key serves both as the action command and as the key used to look up the
        // accelerator in the active schema.
        return KeymapManager.cut;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().clipboardCut();
    }
}
