/*
 * Swing action that makes the owning session settings dialog run the reset step (onAltAction) on
 * each loaded page.
 */
package com.zendeno.frontend.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetAllAction extends AbstractAction {
    final SessionSettingsPage owner;

    ResetAllAction(SessionSettingsPage owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        this.owner.onResetAll();
    }
}
