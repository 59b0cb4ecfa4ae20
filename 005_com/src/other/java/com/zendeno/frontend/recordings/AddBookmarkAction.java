/*
 * Toolbar action, disabled when created, that adds an interactive bookmark at the session's
 * current elapsed time. Its small and large icons are loaded once per class and shared by all
 * instances.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.SessionPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddBookmarkAction extends ToolbarAction {

    private static final Icon smallIcon = DialogUtil.loadIcon("bookmark_add_16.png");
    private static final Icon largeIcon = DialogUtil.loadIcon("bookmark_add_24.png");

    private FrontendContext frame;

    public AddBookmarkAction(FrontendContext frame) {
        this.frame = frame;

        setName4(FrontendMessages.getMessage("add.bookmark.action"));
        setToolbarText(FrontendMessages.getMessage("add.bookmark.toolbar"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("add.bookmark.description"));
        // Starts disabled, so clicks reach actionPerformed only after something else enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SessionPanel sessionPanel = frame.getSessionPanel();
        // The marker's time is the panel's elapsed time at the moment of the click. The panel is
        // fetched again from the context for the second argument.
        sessionPanel.addEvent(new TimelineMarker(BookmarkType.INTERACTIVE, sessionPanel.getElapsedTime()), frame.getSessionPanel());
    }

}
