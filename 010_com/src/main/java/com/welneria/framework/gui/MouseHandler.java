/*
 * Callbacks for mouse press and release events.
 */
package com.welneria.framework.gui;

import java.awt.event.MouseEvent;

/**
 * Basic handler.
 */
public interface MouseHandler
{
	void onMousePressed(MouseEvent event);
	
	void onMouseReleased(MouseEvent event);
}
