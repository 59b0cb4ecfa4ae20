/*
 * Ends the whole process as soon as the demo window is closing, even if other windows are still
 * open.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DemoCloseListener extends WindowAdapter {
    final DemoHost owner;

    DemoCloseListener(DemoHost host) {
        this.owner = host;
    }

    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }
}
