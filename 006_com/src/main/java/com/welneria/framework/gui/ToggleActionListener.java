package com.welneria.framework.gui;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToggleActionListener implements ActionListener
{
	final MenuToggleButton button;

	ToggleActionListener(MenuToggleButton button)
	{
	    this.button = button;
	}
    public void actionPerformed(ActionEvent e)
    {
        if(button.isSelected())
        {
        	// A press under 80 ms after the popup hid means the click closed it, so the button is
        	// unselected instead of reopening the menu.
        	if(button.pressDuration < 80)
        	{
        		// if pressed again quickly, hide the popup and don't let button stay pressed
        		button.setSelected(false);
        		return;
        	}
        	
            // text isn't used in the menu - just the popup component
            Rectangle r = button.getBounds();
            // The popup opens just below the button, in the coordinates of the button's parent.
            button.menu.getPopupMenu().show(button.getParent(), r.x, r.y + r.height);
        }
        else
        {
        	// pressed while popup up - hide the menu
            button.menu.setPopupMenuVisible(false);
        }
    }
}
