/*
 * Delivers its parent task's phase to the wizard's handler, reading both from that task when run.
 */
package com.welneria.framework.wizard;

class PhaseShowTask implements Runnable {
    final PhaseChangeTask parentTask;

    PhaseShowTask(PhaseChangeTask parentTask) {
        this.parentTask = parentTask;
    }

    @Override
    public void run() {
        parentTask.owner.handler.onPhaseRequested(parentTask.phase);
    }
}
