/*
 * Toolbar action, disabled when created, that passes bookmark editing to the frontend context; the
 * context is its only state.
 */
package com.zendeno.frontend.recordings;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

public class EditBookmarksAction extends ToolbarAction {

    private FrontendContext frame;

    public EditBookmarksAction(FrontendContext frame) {
        this.frame = frame;

        setName4(FrontendMessages.getMessage("edit.bookmarks.action"));
        putValue(SMALL_ICON, Dialogs.placeholderIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("edit.bookmarks.description.action"));
        // Stays disabled until enabled elsewhere, so editBookmarks is only reached after that.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.editBookmarks();
    }

}
