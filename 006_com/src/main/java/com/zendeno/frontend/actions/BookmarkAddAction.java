/*
 * Toolbar action that adds an interactive bookmark to the session view at that view's current
 * time.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class BookmarkAddAction extends ToolbarAction {
    private static final Icon smallIcon = FrontendUtil.loadImage("bookmark_add_16.png");
    private static final Icon largeIcon = FrontendUtil.loadImage("bookmark_add_24.png");
    private FrontendFrame frontend;

    public BookmarkAddAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Add Bookmark");
        // The toolbar text is an array of two words, unlike the single string some other actions
        // use.
        putValue("toolbarText", new String[]{"Add", "Bookmark"});
        putValue("SmallIcon", smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("ShortDescription", "Add a bookmark at the current time that is show in all graphs with a time axis");
        // Disabled at construction; actionPerformed dereferences getSessionView() without a null
        // check, so enabling it presumes a session view exists.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        SnapshotView view = this.frontend.getSessionView();
        // The bookmark takes view.getCurrentTime() and goes back into the same view it was read
        // from.
        Bookmark bookmark = new Bookmark(BookmarkType.INTERACTIVE, view.getCurrentTime());
        view.addRecord(bookmark, this.frontend.getSessionView());
    }
}
