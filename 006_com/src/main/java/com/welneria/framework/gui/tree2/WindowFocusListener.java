/*
 * Gives the owner's tree keyboard focus when the dialog window first opens.
 */
package com.welneria.framework.gui.tree2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// focuses the tree when the window opens
class WindowFocusListener extends WindowAdapter {
    final TreeBrowserPanel owner;
    
    WindowFocusListener(TreeBrowserPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void windowOpened(WindowEvent e) {
        // windowOpened fires only on first display; later showings rely on FocusRequester.
        owner.tree.requestFocus();
    }
}
