/*
 * Menu action that opens the frame's command dialog for editing bookmarks; it uses the shared
 * spacer icon.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

public class EditBookmarksAction extends ToolbarAction {
    private FrontendFrame frontend;

    public EditBookmarksAction(FrontendFrame frontend) {
        this.frontend = frontend;
        putValue("Name", "Edit Bookmarks");
        putValue("SmallIcon", FrontendUtil.spacerIcon);
        putValue("ShortDescription", "Edit bookmarks");
        // It stays disabled until setEnabled(true) is called on it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        this.frontend.showCommandDialog();
    }
}
