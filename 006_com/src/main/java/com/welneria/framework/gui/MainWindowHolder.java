package com.welneria.framework.gui;

import com.formdev.flatlaf.util.SystemInfo;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JRootPane;

/**
 * The application's main window. Other frames raise it along with themselves when they are
 * activated (see {@link BaseFrame}); it remembers the window that was active before the current
 * one, so that window can be raised too.
 */
public abstract class MainWindowHolder extends BaseFrame {

    private static MainWindowHolder instance;
    private static JRootPane sharedRootPane;

    private Window lastActiveWindow;

    protected MainWindowHolder() {
        instance = this;
        Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
            if (event.getID() == WindowEvent.WINDOW_DEACTIVATED) {
                lastActiveWindow = ((WindowEvent) event).getWindow();
            }
        }, AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Returns the main window, or null while there is none.
     */
    public static MainWindowHolder getInstance() {
        return instance;
    }

    /**
     * Returns the root pane the main window hands on to the next frame that is created, once; null
     * if there is none.
     */
    public static synchronized JRootPane getSharedRootPane() {
        JRootPane rootPane = sharedRootPane;
        sharedRootPane = null;
        return rootPane;
    }

    /**
     * Applies the frame style to a root pane: on macOS the title bar is transparent and the
     * content fills the whole window.
     */
    public static JRootPane prepareRootPane(JRootPane rootPane) {
        if (SystemInfo.isMacFullWindowContentSupported) {
            rootPane.putClientProperty("apple.awt.fullWindowContent", true);
            rootPane.putClientProperty("apple.awt.transparentTitleBar", true);
        }
        return rootPane;
    }

    /**
     * Returns the window that was active before the current one, or null.
     */
    public Window getLastActiveWindow() {
        return lastActiveWindow;
    }
}
