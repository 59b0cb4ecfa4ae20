package com.welneria.framework.gui;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

/**
 * Finds the window that dialogs opened for the whole application are owned by.
 */
public final class ResourceStrings {

    private ResourceStrings() {
    }

    /**
     * The window that has the focus, a dialog as well as a frame; else the application frame
     * that was active last. Null if there is none.
     */
    public static Window getActiveWindow() {
        Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        return window != null ? window : AppFrame.getActiveFrame();
    }

    public static Window getParentWindow() {
        return getActiveWindow();
    }

    public static Window currentOwner() {
        return getActiveWindow();
    }

    /**
     * The main window of the application.
     */
    public static Window getDefault() {
        Window main = AppFrame.getMainFrame();
        return main != null ? main : getActiveWindow();
    }
}
