/*
 * Action that saves the default configuration and then calls the dialog's onRunAction hook, in
 * that order.
 */
package com.zendeno.frontend.settings;

import com.zendeno.session.ConfigStore;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetAction extends AbstractAction {
    ProfilingSettingsDialog dlg;

    ResetAction(ProfilingSettingsDialog dlg) {
        this.dlg = dlg;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ConfigStore.getInstance().saveDefault();
        dlg.onRunAction();
    }
}
