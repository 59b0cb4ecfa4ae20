/*
 * Plain Swing action that repaints the window chrome and then calls
 * FrontendApplication.openNewSnapshot under a wait cursor; its labels describe it as opening a new
 * window.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class UpdateAction extends AbstractAction {
    private static final Icon newWindowIcon = IconLoader.loadImage("new_window_16.png");

    private ProfilerWindow frontend;

    public UpdateAction(ProfilerWindow frontend) {
        this.frontend = frontend;
        putValue(NAME, "New Window");
        putValue(SMALL_ICON, newWindowIcon);
        putValue(SHORT_DESCRIPTION, "Open a new window and show ZendeNo's start center");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // repaintChrome runs before the cursor changes and before the new snapshot is opened.
        frontend.repaintChrome();

        // The wait cursor covers only the openNewSnapshot call and is set back to the default
        // cursor right after it.
        frontend.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FrontendApplication.getInstance().openNewSnapshot();
        frontend.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
