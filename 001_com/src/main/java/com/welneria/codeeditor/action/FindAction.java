/*
 * Calls find on the ScriptPane. Its name and description come from EditorMessages, and its icons
 * are the shared ones from the framework search package, so it looks the same as other find
 * commands.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.search.FindIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FindAction extends EditorAction<ScriptPane> {
    /**
     * Both icons are copied into static finals when the class initializes and are shared by every
     * instance.
     */
    private static final Icon smallIcon = FindIcons.smallIcon;
    private static final Icon largeIcon = FindIcons.largeIcon;

    public FindAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, EditorMessages.getString("find.description"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        setActionName(EditorMessages.getString("find.action"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.find;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().find();
    }
}
