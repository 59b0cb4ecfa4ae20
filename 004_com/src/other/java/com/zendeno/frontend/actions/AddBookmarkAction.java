/*
 * Toolbar action that adds an interactive bookmark at the current time of the main window's frame
 * context. It starts disabled and reads the context afresh on every click, so the bookmark goes to
 * whichever context the frame holds then.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.events.Bookmark;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddBookmarkAction
extends ToolbarAction {
    private static final Icon smallIcon = FrontendUi.loadImage("bookmark_add_16.png");
    private static final Icon largeIcon = FrontendUi.loadImage("bookmark_add_24.png");
    private MainWindow frame;

    public AddBookmarkAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("add.bookmark.action"));
        this.setToolbarText(FrontendMessages.getMessage("add.bookmark.toolbar"));
        this.putValue("SmallIcon", smallIcon);
        this.putValue("largeIcon", largeIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("add.bookmark.description"));
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        FrameContext context = this.frame.getContext();
        // The timestamp comes from the same context that receives the bookmark, and a second
        // getContext call passes that context again as the second argument.
        context.addBookmark(new Bookmark(BookmarkType.INTERACTIVE, context.getTimestamp()), this.frame.getContext());
    }
}
