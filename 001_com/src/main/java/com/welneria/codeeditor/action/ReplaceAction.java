/*
 * Calls replace on the ScriptPane, with its name and description taken from EditorMessages. Unlike
 * the find action, which borrows the framework icons, it loads its own icon files.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.EditorIcons;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ReplaceAction extends EditorAction<ScriptPane> {
    /**
     * Both icons are loaded once, when the class initializes, from replace_16.png and
     * replace_24.png through EditorIcons, and are shared by every instance.
     */
    private static final Icon smallIcon = EditorIcons.loadIcon("replace_16.png");
    private static final Icon largeIcon = EditorIcons.loadIcon("replace_24.png");

    public ReplaceAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, EditorMessages.getString("replace.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setActionName(EditorMessages.getString("replace.action"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.replace;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().replace();
    }
}
