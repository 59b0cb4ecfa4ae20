/*
 * Mouse listener that opens the owner's size popup menu at the click point on the toolbar. It acts
 * whenever an event is the platform's popup trigger.
 */
package com.welneria.framework.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JToolBar;

class ToolBarPopupListener extends MouseAdapter
{
	final JToolBar toolBar;
	final ToolbarSizeMenu owner;

	ToolBarPopupListener(ToolbarSizeMenu owner, JToolBar toolBar)
	{
	    this.owner = owner;
		this.toolBar = toolBar;
	}

    /**
     * All three mouse events are checked because the popup trigger arrives on press on some
     * platforms and on release on others.
     */
    public void mouseClicked(MouseEvent e)
    {
        maybeShowPopup(e);
    }
    public void mousePressed(MouseEvent e)
    {
        maybeShowPopup(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        maybeShowPopup(e);
    }


    private void maybeShowPopup(final MouseEvent e)
    {
        if(e.isPopupTrigger())
        {
        	owner.show(ToolBarPopupListener.this.toolBar, e.getX(), e.getY());
        }
    }
}
