/*
 * Sends DIALOG_COMPLETED to the handler and closes the wizard, unless the handler called
 * markStepCompleted during that call, which keeps it open.
 */
package com.welneria.framework.wizard;

class FinishTask implements Runnable {
    final WizardPanel2 owner;

    FinishTask(WizardPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stepCompleted = false;
        owner.handler.onPhaseRequested(WizardPanel2.DIALOG_COMPLETED);
        if (!owner.stepCompleted) {
            owner.finished = true;
            owner.setVisible(false);
        }
    }
}
