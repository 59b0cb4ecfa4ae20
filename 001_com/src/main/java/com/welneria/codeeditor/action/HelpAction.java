/*
 * Calls showHelp on the ScriptModel for the keymap's help key, with its name and description taken
 * from the framework Messages bundle.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class HelpAction extends EditorAction<ScriptModel> {
    /**
     * Both icons are loaded once, when the class initializes, from help_16.png and help_24.png
     * through EditorIcons, and are shared by every instance.
     */
    private static final Icon smallIcon = EditorIcons.loadIcon("help_16.png");
    private static final Icon largeIcon = EditorIcons.loadIcon("help_24.png");

    public HelpAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("help.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setActionName(Messages.getString("help.action"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.help;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().showHelp();
    }
}
