package com.zendeno.frontend.menu;

import com.welneria.framework.gui.BaseFrame;

import java.awt.Cursor;
import java.awt.Window;

/**
 * The window that holds the active views (the start center or a session window): the owner the
 * view panels, charts and dialogs are built for.
 */
public interface ActiveViewHolder {

    /** The window the views are shown in: the parent of their dialogs. */
    Window getWindow();

    /** The frame of the window. */
    BaseFrame getFrame();

    /** Sets the cursor of the whole window, for instance the wait cursor during a long action. */
    void setCursor(Cursor cursor);

    /** Brings the window to the front. */
    void activateWindow();

    /** Restores the window from its minimized state. */
    void restoreWindow();

    /** Checks that the IDE integration can take a session; shows message and returns false if not. */
    boolean checkIdeIntegration(String message);
}
