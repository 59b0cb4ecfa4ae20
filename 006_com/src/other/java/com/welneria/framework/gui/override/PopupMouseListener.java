package com.welneria.framework.gui.override;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listen for popup trigger events to display a popup menu.  This is
 * handled entirely by the table panel.
 */
class PopupMouseListener extends MouseAdapter
{
    final BaseTablePanel panel;

    PopupMouseListener(BaseTablePanel panel)
    {
        this.panel = panel;
    }

    /**
     * All three events are forwarded because platforms differ on which one is the popup trigger;
     * showPopup ignores the rest.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        panel.showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        panel.showPopup(e);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        panel.showPopup(e);
    }
}
