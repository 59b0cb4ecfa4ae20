/*
 * When a MenuToggleButton's popup closes while the button is still pressed, releases the button.
 * It also records the close time, which the button's press-timing logic relies on.
 */
package com.welneria.framework.gui;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupCloseListener2 implements PopupMenuListener
{
	final MenuToggleButton button;
	
	PopupCloseListener2(MenuToggleButton button)
	{
	    this.button = button;
	}
    public void popupMenuCanceled(PopupMenuEvent e)
    {

    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
        if(button.isSelected())
        {
            button.setSelected(false);
            // PressTimeListener subtracts this time at the next mouse press. ToggleActionListener
            // then treats a gap under 80 ms as the click that closed the popup.
            button.lastHiddenTime = System.currentTimeMillis();
        }
    }


    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {

    }
}
