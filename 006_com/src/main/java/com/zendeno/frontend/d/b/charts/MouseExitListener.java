/*
 * When the mouse leaves a TimelinePanel whose hover is disabled, clears its hover point and
 * selection; otherwise it does nothing.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseExitListener extends MouseAdapter
{
	final TimelinePanel view;

	MouseExitListener(TimelinePanel view)
	{
		this.view = view;
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		if (!view.isHoverEnabled())
		{
			view.hoverPoint = null;
			view.clearSelection();
		}
	}
}
