/*
 * Runnable that, when run, fires the application settings' server integration action, using the
 * link listener's owning panel as the event source.
 */
package com.zendeno.frontend.sessionsettings;

import java.awt.event.ActionEvent;

/**
 * A task to start the integration wizard.
 */
class IntegrationWizardTask implements Runnable {
    IntegrationWizardTask(WizardLinkListener owner) {
        this.owner = owner;
    }

    final WizardLinkListener owner;
    
    @Override
    public void run() {
        owner.owner.getApplicationSettings().getSettings().getServerIntegrationAction().actionPerformed(
                new ActionEvent(owner.owner, 0, null));
    }
}
