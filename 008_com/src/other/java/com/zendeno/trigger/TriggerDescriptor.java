package com.zendeno.trigger;

/**
 * Stores some static information for each trigger type that can be used without actually creating a trigger.
 */
public interface TriggerDescriptor {
    public String getName();

    public Class<? extends Trigger> getTriggerClass();
}
