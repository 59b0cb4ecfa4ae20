/*
 * Exits the process when the tree demo window is closing.
 */
package com.welneria.framework.gui.hover.demo;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class TreeTestCloseListener extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }
}
