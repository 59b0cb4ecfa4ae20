/*
 * Pairs a trigger type's name with the Trigger subclass that TriggerType instantiates.
 */
package com.zendeno.frontend.triggers;

public interface TriggerDescriptor {
   String getName();

   Class<? extends Trigger> getTriggerClass();
}
