package com.welneria.framework.gui.navtree;

import com.jidesoft.swing.SimpleScrollPane;

import java.awt.Component;
import java.awt.Point;

import javax.swing.AbstractButton;

/**
 * Scroll pane for the selector tree, with scroll buttons instead of bars.
 */
class ViewSelectorScrollPane extends SimpleScrollPane
{
    final ViewSelector owner;
    
    ViewSelectorScrollPane ( ViewSelector owner, Component view )
    {
        super ( view );
        this.owner = owner;
    }

    @Override
    protected void updateButtonState()
    {
        int savedPosition = viewport.getViewPosition().y;
        
        // When the view sits exactly at the tree's gap, it is snapped back to the top instead of
        // updating the buttons.
        // The scroll pane's constructor already calls this, before owner is set.
        if ( owner != null && savedPosition == owner.tree.getGap() )
        {
            viewport.setViewPosition ( new Point ( 0, 0 ) );
        }
        else
        {
            super.updateButtonState();
        }
    }

    protected AbstractButton createScrollButton ( int direction )
    {
        ScrollButton scrollButton = new ScrollButton ( direction );
        scrollButton.setButtonStyle ( 1 );
        return scrollButton;
    }
}
