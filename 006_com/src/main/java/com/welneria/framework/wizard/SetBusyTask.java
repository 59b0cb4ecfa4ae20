/*
 * Runnable queued by WizardPanel.setBusy that switches the progress display between indeterminate
 * and normal mode.
 */
package com.welneria.framework.wizard;

class SetBusyTask implements Runnable {
    final boolean busy;
    final WizardPanel owner;

    SetBusyTask(WizardPanel owner, boolean busy) {
        this.owner = owner;
        this.busy = busy;
    }

    public void run() {
        owner.content.setIndeterminate(busy);
    }
}
