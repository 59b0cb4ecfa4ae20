/*
 * Pairs a trigger's stored name with the Trigger class used to build it.
 */
package com.zendeno.trigger;

public interface TriggerDescriptor {

    public String getName();

    public Class<? extends Trigger> getTriggerClass();
}
