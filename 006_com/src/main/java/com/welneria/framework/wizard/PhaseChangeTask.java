/*
 * Makes a phase current, selects it in the sidebar tree and passes it to the handler. In console
 * mode (owner.started), the handler call is queued on the event thread through PhaseShowTask.
 */
package com.welneria.framework.wizard;

import javax.swing.SwingUtilities;

class PhaseChangeTask implements Runnable {
    final String phase;
    final WizardPanel2 owner;

    PhaseChangeTask(WizardPanel2 owner, String phase) {
        this.owner = owner;
        this.phase = phase;
    }

    @Override
    public void run() {
        owner.currentPhase = phase;
        // A null phase only clears the current phase.
        if (phase != null) {
            owner.tree.selectPhase(phase);
            if (owner.started) {
                SwingUtilities.invokeLater(new PhaseShowTask(this));
            } else {
                owner.handler.onPhaseRequested(phase);
            }
        }
    }
}
