/*
 * A menu action labelled Edit Bookmarks, with an empty icon. Each time it is triggered it calls
 * the main window's editBookmarks method.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.sylanex.widgets.ActionBase;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class EditBookmarksAction extends ActionBase {
    private MainWindow frame;

    public EditBookmarksAction(MainWindow frame) {
        this.frame = frame;
        putValue(AbstractAction.NAME, "Edit Bookmarks");
        putValue(AbstractAction.SMALL_ICON, GuiHelper.emptyIcon);
        putValue(AbstractAction.SHORT_DESCRIPTION, "Edit bookmarks");
        // It starts disabled, so menu items and buttons bound to it stay inert until some other
        // code calls setEnabled(true).
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.editBookmarks();
    }
}
