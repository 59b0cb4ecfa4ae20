/*
 * Listener on the mode combo box that switches the allocations view through applyMode(null),
 * unless ignoreEvents marks the change as made by the view itself.
 */
package com.zendeno.frontend.heapwalker2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ModeComboListener implements ActionListener {
    final AllocationsView owner;

    ModeComboListener(AllocationsView allocationsView) {
        owner = allocationsView;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (!owner.ignoreEvents) {
            owner.applyMode(null);
        }
    }
}
