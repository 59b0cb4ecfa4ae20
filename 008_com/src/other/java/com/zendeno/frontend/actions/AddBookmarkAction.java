/*
 * Adds a bookmark at the view panel's current time: actionPerformed wraps getCurrentTime() in an
 * INTERACTIVE StyledLabel and adds it to the panel.
 */
package com.zendeno.frontend.actions;

import com.zendeno.core.model.DataType;
import com.zendeno.core.model.StyledLabel;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.sylanex.widgets.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddBookmarkAction extends BaseAction {
    private static final Icon smallBookmarkIcon = GuiHelper.loadIcon("bookmark_add_16.png");
    private static final Icon largeBookmarkIcon = GuiHelper.loadIcon("bookmark_add_24.png");

    private MainWindow mainWindow;

    public AddBookmarkAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Add Bookmark");
        // Given as a two-word array; RunGarbageCollectorAction passes a single string for the same
        // key.
        putValue("toolbarText", new String[] {"Add", "Bookmark"});
        putValue(SMALL_ICON, smallBookmarkIcon);
        putValue("largeIcon", largeBookmarkIcon);
        putValue(SHORT_DESCRIPTION, "Add a bookmark at the current time that is show in all graphs with a time axis");

        // The action is created disabled and stays that way until setEnabled(true) is called on
        // it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final SessionViewPanel panel = mainWindow.getViewPanel();
        // The bookmark's time is read from the panel when the action fires, so it marks whatever
        // time the panel reports at that moment.
        StyledLabel bookmarkLabel = new StyledLabel(DataType.INTERACTIVE, panel.getCurrentTime());
        panel.addItem(bookmarkLabel, mainWindow.getViewPanel());
    }
}
