/*
 * Action that calls the dialog's onAltAction, which does nothing unless a ProfilingSettingsDialog
 * subclass overrides it.
 */
package com.zendeno.frontend.settings;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class OptionalAction extends AbstractAction {
    ProfilingSettingsDialog dlg;

    OptionalAction(ProfilingSettingsDialog dlg) {
        this.dlg = dlg;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dlg.onAltAction();
    }
}
