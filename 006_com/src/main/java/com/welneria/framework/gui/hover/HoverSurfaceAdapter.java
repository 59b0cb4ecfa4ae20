/*
 * Exposes a ListHoverHandler through the PopupSource interface: popup content and forwarded mouse
 * events go to the handler, and the handler's list serves as the anchor.
 */
package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

class HoverSurfaceAdapter implements PopupSource {
    final ListHoverHandler owner;

    HoverSurfaceAdapter(ListHoverHandler handler) {
        this.owner = handler;
    }

    @Override
    public Component getContent() {
        return this.owner.getRendererComponent();
    }

    @Override
    public void forwardMouseEvent(MouseEvent e) {
        this.owner.forwardMouseEvent(e);
    }

    @Override
    public JComponent getAnchor() {
        return this.owner.list;
    }

    /**
     * No backdrop component is offered for list popups.
     */
    @Override
    public JComponent getBackdrop() {
        return null;
    }
}
