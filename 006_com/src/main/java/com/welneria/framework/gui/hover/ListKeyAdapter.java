/*
 * Pressing any key while hovering is enabled closes the list's popup and cancels a pending timer,
 * so the popup does not appear during keyboard use.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Handles list key events for hovering.
 *
 */
class ListKeyAdapter extends KeyAdapter {
    final ListHoverHandler handler;

    ListKeyAdapter(ListHoverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (handler.enabled) {
            handler.dismiss();
            handler.showTimer.stop();
        }
    }
}
