/*
 * Moves the wizard one phase forward when run; activatePanel queues it after a console panel
 * completes.
 */
package com.welneria.framework.wizard;

class AdvanceTask implements Runnable {
    final WizardPanel2 owner;

    AdvanceTask(WizardPanel2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.advance();
    }
}
