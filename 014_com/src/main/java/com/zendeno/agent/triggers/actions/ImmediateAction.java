package com.zendeno.agent.triggers.actions;

/**
 * A trigger action that can also run synchronously on the calling thread: on VM exit the trigger
 * manager calls executeImmediate instead of execute.
 */
public interface ImmediateAction {
    void executeImmediate();
}
