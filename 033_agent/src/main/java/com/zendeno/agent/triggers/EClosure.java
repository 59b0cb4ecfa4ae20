package com.zendeno.agent.triggers;

import java.util.List;

/**
 * Runs a threshold trigger's actions on their own daemon thread, so that the sampling thread is
 * not held up by them.
 */
class EClosure extends Thread {
    private final ThresholdTrigger trigger;
    private final List actions;

    EClosure(ThresholdTrigger trigger, String name, List actions) {
        super(name);
        this.trigger = trigger;
        this.actions = actions;
    }

    public void run() {
        TriggerManager.executeActions(actions);
    }
}
