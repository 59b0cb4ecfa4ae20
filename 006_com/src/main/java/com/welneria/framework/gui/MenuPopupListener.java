/*
 * Before a menu holding the toolbar size items opens, selects the radio item for the owner's
 * current size mode. This keeps the mark in step with changes made elsewhere.
 */
package com.welneria.framework.gui;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MenuPopupListener implements PopupMenuListener
{
	final ToolbarSizeMenu owner;
	
	MenuPopupListener(ToolbarSizeMenu owner)
	{
	    this.owner = owner;
	}
    public void popupMenuCanceled(PopupMenuEvent e)
    {

    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
    }


    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        // getSizeMode must return one of the three modes registered in ToolbarSizeMenu, or the
        // lookup yields null and setSelected throws.
        JRadioButtonMenuItem currentItem = (JRadioButtonMenuItem)((ToolbarSizeMenu)owner).itemsBySize.get(owner.getSizeMode());
        currentItem.setSelected(true);
    }
}
