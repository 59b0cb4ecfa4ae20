/*
 * Forwards press, release and click to the owner's showPopup, which shows the menu only for
 * popup-trigger events; which event is the trigger depends on the platform.
 */
package com.zendeno.frontend.d.b.charts;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PopupMouseListener extends MouseAdapter {

    final AbstractGraphView owner;

    PopupMouseListener(AbstractGraphView owner) {
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        owner.showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        owner.showPopup(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        owner.showPopup(e);
    }

}
