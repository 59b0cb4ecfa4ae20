package com.welneria.framework.gui.rollover;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The component a rollover popup belongs to: it supplies what the popup shows and receives the
 * mouse events made on the popup.
 */
public interface RolloverHost {

    /**
     * The renderer the popup paints in full, or null for none.
     */
    Component getRendererComponent();

    /**
     * Receives a mouse event made on the popup, in the popup's coordinates.
     */
    void dispatchMouseEvent(MouseEvent e);

    /**
     * The component the popup is shown over.
     */
    JComponent getHostComponent();

    /**
     * A component to show in the popup instead of the painter, or null to use the painter.
     */
    JComponent getPopupComponent();

    Color getBackgroundColor();
}
