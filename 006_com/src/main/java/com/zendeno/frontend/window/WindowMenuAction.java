/*
 * One action class serves every window menu command. Each instance finds its role by comparing
 * itself with the owner's action fields and calls the matching WindowManager operation.
 */
package com.zendeno.frontend.window;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class WindowMenuAction extends AbstractAction
{
    final WindowMenu owner;

    WindowMenuAction(WindowMenu owner, String name) {
        super(name, FrontendUtil.spacerIcon);
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Identity comparison against the owner's fields; the stack command maps to
        // restoreWindows, and an action matching none of them does nothing.
        if (this == owner.cyclePreviousAction)
            WindowManager.cycleWindow(false, owner.window);
        else if (this == owner.cycleNextAction)
            WindowManager.cycleWindow(true, owner.window);
        else if (this == owner.tileAction)
            WindowManager.tileWindows();
        else if (this == owner.stackAction)
            WindowManager.restoreWindows();
        else if (this == owner.showMainWindowAction)
            WindowManager.bringToFront(owner.window.getParentWindow().getWindowHandle());
        else if (this == owner.dockAllAction)
            WindowManager.dockAllWindows();
        else if (this == owner.closeUnusedAction)
            WindowManager.closeUnusedConsoles();
    }
}
