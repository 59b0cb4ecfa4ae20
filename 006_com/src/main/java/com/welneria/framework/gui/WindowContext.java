package com.welneria.framework.gui;

import java.awt.Window;

/**
 * Something that dialogs can be opened for, such as a settings dialog: it gives the window that
 * owns them.
 */
public interface WindowContext {

    /**
     * @return the owner window for dialogs, or null if there is none
     */
    Window getWindow();
}
