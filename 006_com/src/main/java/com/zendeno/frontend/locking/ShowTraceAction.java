/*
 * Action of the popup's Show button: it passes the selected event's time to the popup's
 * onLinkActivated hook.
 */
package com.zendeno.frontend.locking;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ShowTraceAction extends AbstractAction
{
    final DetailProvider popup;

    ShowTraceAction(DetailProvider popup)
    {
        this.popup = popup;
    }

    public void actionPerformed(ActionEvent e)
    {
        popup.onLinkActivated(popup.getSelectedTrace().getTime());
    }
}
