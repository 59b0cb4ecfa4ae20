/*
 * Toolbar button, disabled at construction, that adds an interactive bookmark. It builds a
 * CommandRequest of type BookmarkType.INTERACTIVE carrying the main panel's current time. That
 * request goes to the panel's addItem, with the panel itself as the second argument.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.calltree.CommandRequest;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddBookmarkAction extends ToolbarAction
{
    private static final Icon smallIcon = IconLoader.loadIcon("bookmark_add_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("bookmark_add_24.png");

    private SessionFrame session;

    public AddBookmarkAction(SessionFrame session)
    {
        this.session = session;

        putValue(NAME, "Add Bookmark");
        putValue("toolbarText", new String[] { "Add", "Bookmark" });
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Add a bookmark at the current time that is show in all graphs with a time axis");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        SessionView mainPanel = session.getMainPanel();
        // The time is read when the button is pressed, so the bookmark records the moment of the
        // click. The second argument is obtained by a second call to session.getMainPanel.
        mainPanel.addItem(new CommandRequest(BookmarkType.INTERACTIVE, mainPanel.getCurrentTime()), session.getMainPanel());
    }
}
