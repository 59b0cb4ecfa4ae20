/*
 * Action callback for a ListHoverHandler: it hides the current popup and then asks the handler to
 * show it again.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PopupHideListener implements ActionListener {
    final ListHoverHandler owner;

    PopupHideListener(ListHoverHandler handler) {
        this.owner = handler;
    }

    public void actionPerformed(ActionEvent e) {
        this.owner.dismiss();
        this.owner.showPopup();
    }
}
