package com.zendeno.agent.triggers.actions;

/**
 * One configured trigger action. Callers run it with fire(); an action does its work in execute()
 * or overrides fire() itself.
 */
public abstract class Action {

    public void fire() {
        execute();
    }

    public void execute() {
    }

    /**
     * Actions that are not delayable and follow a sleep run after that sleep (see
     * TriggerManager.readActions).
     */
    public boolean isDelayable() {
        return false;
    }
}
