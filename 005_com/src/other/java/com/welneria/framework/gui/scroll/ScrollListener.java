/*
 * Listener for ScrollPanel notifications; the callback receives the panel itself.
 */
package com.welneria.framework.gui.scroll;

import java.util.EventListener;

public interface ScrollListener extends EventListener {
    void scrolled(ScrollPanel panel);
}
