package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

/**
 * Menu action that hands editing of bookmarks to the main window. It starts disabled until
 * something enables it.
 */
public class EditBookmarksAction
extends ToolbarAction {
    private MainWindow frame;

    public EditBookmarksAction(MainWindow frame) {
        this.frame = frame;
        this.putValue("Name", FrontendMessages.getMessage("edit.bookmarks.action"));
        this.putValue("SmallIcon", FrontendUtil.spacerIcon);
        this.putValue("ShortDescription", FrontendMessages.getMessage("edit.bookmarks.description.action"));
        this.setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.frame.editBookmarks();
    }
}
