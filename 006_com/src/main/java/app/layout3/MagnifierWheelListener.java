/*
 * Passes each mouse wheel event on to the owning MagnifierTool's handleWheel, which changes the
 * magnification or the radius.
 */
package app.layout3;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

class MagnifierWheelListener implements MouseWheelListener
{
	private final MagnifierTool owner;

	MagnifierWheelListener(final MagnifierTool owner)
	{
		this.owner = owner;
	}

	public void mouseWheelMoved(final MouseWheelEvent event)
	{
		owner.handleWheel(event);
	}

}
