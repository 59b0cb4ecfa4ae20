package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;

/**
 * A mouse wheel event from the hover popup, re-dispatched to the component under the popup so it
 * still scrolls. The point is taken as given (already in the target's coordinates).
 */
public class ForwardedMouseWheelEvent extends MouseWheelEvent {

    public ForwardedMouseWheelEvent(MouseWheelEvent e, Component target) {
        super(target, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(),
                e.getScrollType(), e.getScrollAmount(), e.getWheelRotation(), e.getPreciseWheelRotation());
    }
}
