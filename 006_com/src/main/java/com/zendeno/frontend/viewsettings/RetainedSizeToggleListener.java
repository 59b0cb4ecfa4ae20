/*
 * Action listener that forwards each action on the retained size bar check box to its
 * ReferenceTreeSettings page, so the percentage base controls follow the box.
 */
package com.zendeno.frontend.viewsettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RetainedSizeToggleListener implements ActionListener {
    final ReferenceTreeSettings owner;

    RetainedSizeToggleListener(ReferenceTreeSettings owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.updatePercentageBaseState();
    }
}
