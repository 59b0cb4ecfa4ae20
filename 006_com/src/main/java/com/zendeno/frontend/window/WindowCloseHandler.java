/*
 * Docks the floating window's panel when the user tries to close that window.
 */
package com.zendeno.frontend.window;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler extends WindowAdapter {
    final FloatingViewWindow frame;

    WindowCloseHandler(FloatingViewWindow frame) {
        this.frame = frame;
    }

    public void windowClosing(WindowEvent e) {
        frame.view.dock();
    }
}
