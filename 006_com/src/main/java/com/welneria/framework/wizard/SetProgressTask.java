/*
 * Runnable queued by WizardPanel.setProgress that sets the progress display's value to the given
 * step.
 */
package com.welneria.framework.wizard;

class SetProgressTask implements Runnable {
    final int step;
    final WizardPanel owner;

    SetProgressTask(WizardPanel owner, int step) {
        this.owner = owner;
        this.step = step;
    }

    public void run() {
        owner.content.setProgressValue(step);
    }
}
