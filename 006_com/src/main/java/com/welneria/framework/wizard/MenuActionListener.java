/*
 * Sends the wizard to the phase named by a menu item's action command; one instance is shared by
 * every item a populator adds.
 */
package com.welneria.framework.wizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MenuActionListener implements ActionListener {
    final PopupMenuPopulator owner;
    MenuActionListener (PopupMenuPopulator owner) {
        this.owner = owner;
    }
    public void actionPerformed (ActionEvent event) {
        final String phase = event.getActionCommand();
        owner.wizardPanel.getWizard().goToPhase(phase);
    }
}
