package com.gallemex;

import java.awt.Component;
import java.awt.event.MouseEvent;

/**
 * A mouse event of the hover overlay, dispatched again on the component below it. The point is
 * taken as given: the caller has already moved it into the target's coordinates.
 */
class ForwardedMouseEvent extends MouseEvent
{
	ForwardedMouseEvent(MouseEvent e, Component target)
	{
		super(target, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(), e.getXOnScreen(),
				e.getYOnScreen(), e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}
}
