/*
 * Swing action that makes the owning session settings dialog run the apply step on each of its
 * loaded pages.
 */
package com.zendeno.frontend.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ApplyAction extends AbstractAction {
    final SessionSettingsPage owner;

    ApplyAction(SessionSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        this.owner.onApplyAll();
    }
}
