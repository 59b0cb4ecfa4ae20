package com.welneria.framework.gui.scroll;

import java.util.EventListener;

/**
 * Notified when the scale of a ScrollPanel changes.
 */
public interface ScaleListener extends EventListener
{
	/** Called with the scroll panel and its new scale. */
	public void scaleChanged(ScrollPane scrollPanel, double newScale);
}
