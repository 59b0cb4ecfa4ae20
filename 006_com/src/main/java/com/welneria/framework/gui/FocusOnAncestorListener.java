package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Simple AncestorListener that requests focus when the watched component
 * is added to a visible hierarchy, optionally removing itself afterwards.
 */
public class FocusOnAncestorListener implements AncestorListener
{
	/**
	 * When true, focus is requested only the first time the component joins a hierarchy.
	 */
	private boolean removeAfterShow;

	public FocusOnAncestorListener()
	{
		this(true);
	}
	
	public FocusOnAncestorListener(boolean removeAfterShow)
	{
		this.removeAfterShow = removeAfterShow;
	}
	
	public void ancestorAdded(AncestorEvent event)
	{
		JComponent comp = event.getComponent();
		// Uses requestFocusInWindow, which does not try to bring another window to the front.
		comp.requestFocusInWindow();
		if (removeAfterShow)
			comp.removeAncestorListener(this);
	}

	public void ancestorMoved(AncestorEvent event)
	{
	}

	public void ancestorRemoved(AncestorEvent event)
	{
	}

}
