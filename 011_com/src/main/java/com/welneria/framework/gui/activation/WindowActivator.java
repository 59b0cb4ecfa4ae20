package com.welneria.framework.gui.activation;

import java.awt.Frame;
import java.awt.Window;

/**
 * Brings a window to the front and gives it the focus, restoring it first if it is iconified.
 */
public class WindowActivator {

    private WindowActivator() {
    }

    public static void activate(Window window) {
        if (window == null || !window.isShowing()) {
            return;
        }
        if (window instanceof Frame frame && (frame.getExtendedState() & Frame.ICONIFIED) != 0) {
            frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
        }
        window.toFront();
        window.requestFocus();
    }
}
