/*
 * Opens a new default application window. The current frame shows a wait cursor while
 * openDefaultWindow runs and gets the default cursor back afterwards.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class NewWindowAction extends AbstractAction {

    private static final Icon newWindowSmallIcon = FrontendApplication.loadImageIcon("new_window_16.png");

    private GraphModel frame;

    public NewWindowAction(GraphModel frame) {
        this.frame = frame;

        putValue(NAME, "New Window");
        putValue(SMALL_ICON, newWindowSmallIcon);
        putValue(SHORT_DESCRIPTION, "Open a new window and show ZendeNo's start center");
    }

    public void actionPerformed(ActionEvent actionEvent) {
        // Repainting before the cursor change and the window opening keeps the current frame drawn
        // while the event thread is busy.
        frame.repaintAll();
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        FrontendApplication.getInstance().openDefaultWindow();
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
}
