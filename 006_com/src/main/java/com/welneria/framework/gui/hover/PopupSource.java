package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Provide the hovering functionality with things it needs to know.
 *
 */
interface PopupSource {
    /**
     * The component painted inside the popup. PopupPanel skips painting when this is null.
     */
    Component getContent();

    void forwardMouseEvent(MouseEvent e);

    JComponent getAnchor();

    /**
     * May return null; in that case only the anchor background is painted.
     */
    JComponent getBackdrop();
}
