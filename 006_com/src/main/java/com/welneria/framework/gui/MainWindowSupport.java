package com.welneria.framework.gui;

import java.awt.Window;

/**
 * Ties a main frame to the top-level window it was opened from. When a window of the main frame
 * is activated, the top parent is brought to the front again once no dialog of the main frame is
 * open (see FdClosure).
 */
class MainWindowSupport {
    final Window topParent;
    private final BaseFrame parentWindow;

    MainWindowSupport(BaseFrame parentWindow, Window topParent) {
        this.parentWindow = parentWindow;
        this.topParent = topParent;
    }

    BaseFrame getParentWindow() {
        return parentWindow;
    }

    /**
     * Activates the top parent after the given window has next been activated.
     */
    void activateTopParentAfter(Window window) {
        window.addWindowListener(new FdClosure(this, window));
    }
}
