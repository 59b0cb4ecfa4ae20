package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A mouse event from the hover popup, re-dispatched to the component under the popup. The point
 * is taken as given (the caller has already translated it to the target's coordinates).
 */
public class ForwardedMouseEvent extends MouseEvent {

    public ForwardedMouseEvent(MouseEvent e, Component target) {
        super(target, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
    }
}
