/*
 * Records a bookmark at the main panel's current time. It builds an INTERACTIVE ProfileNode
 * stamped with getCurrentTime, adds it to the panel, and then fires it as an event from the frame
 * with the main panel as the second argument.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendUtil;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.MainViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Add a bookmark in the current time.
 *
 */
public class BookmarkAddAction extends BaseAction
{
    private static final Icon smallIcon = FrontendUtil.loadImage("bookmark_add_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("bookmark_add_24.png");

    private MainFrame frame;

    public BookmarkAddAction(MainFrame frame)
    {
        this.frame = frame;

        putValue(NAME, "Add Bookmark");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, "Add a bookmark at the current time that is show in all graphs with a time axis");

        // Created disabled, so menus and toolbars cannot trigger it until it is enabled.
        setEnabled(false);
    }


    public void actionPerformed(ActionEvent ev)
    {
        MainViewPanel panel = frame.getMainPanel();

        ProfileNode record = new ProfileNode(BookmarkType.INTERACTIVE, panel.getCurrentTime());
        // The record is added to the panel before the event fires, so listeners reacting to the
        // event can already find it there.
        panel.addRecord(record);

        frame.fireEvent(record, frame.getMainPanel());
    }
}
