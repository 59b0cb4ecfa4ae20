/*
 * Each wheel event on the list is sent on to the list's parent container, so the component that
 * holds the list handles the scrolling.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class ListWheelForwarder implements MouseWheelListener {
    final ListHoverHandler handler;

    ListWheelForwarder(ListHoverHandler handler) {
        this.handler = handler;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        handler.list.getParent().dispatchEvent(e);
    }
}
