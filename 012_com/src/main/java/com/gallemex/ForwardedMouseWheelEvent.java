package com.gallemex;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;

/**
 * A mouse wheel event of the hover overlay, dispatched again on the component below it so that it
 * still scrolls. The point is taken as given, already in the target's coordinates.
 */
class ForwardedMouseWheelEvent extends MouseWheelEvent
{
	ForwardedMouseWheelEvent(MouseWheelEvent e, Component target)
	{
		super(target, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getXOnScreen(),
				e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getScrollType(), e.getScrollAmount(),
				e.getWheelRotation(), e.getPreciseWheelRotation());
	}
}
