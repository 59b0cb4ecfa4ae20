/*
 * Runnable queued by WizardPanel.setTitle that shows the given phase as the progress display's
 * status text.
 */
package com.welneria.framework.wizard;

class SetTitleTask implements Runnable {
    final String phase;
    final WizardPanel owner;

    SetTitleTask(WizardPanel owner, String phase) {
        this.owner = owner;
        this.phase = phase;
    }

    public void run() {
        owner.content.setStatusText(phase);
    }
}
