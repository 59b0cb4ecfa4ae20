/*
 * Window list entry that brings its window to the front; title and icon are captured when the
 * entry is created, which happens on each popup opening.
 */
package com.zendeno.frontend.window;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WindowMenuItemAction extends AbstractAction
{
    private ManagedWindow window;
    final WindowMenu owner;

    WindowMenuItemAction(WindowMenu owner, ManagedWindow window) {
        super(window.getBaseTitle(), window.getIcon());
        this.owner = owner;
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        WindowManager.bringToFront(window.getWindowHandle());
    }
}
