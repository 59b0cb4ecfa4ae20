/*
 * Declares a name plus the trigger class each implementation stands for.
 */
package com.zendeno.trigger;

public interface InterceptorFactory {
   public String getName();


   public Class getTriggerClass();
}
