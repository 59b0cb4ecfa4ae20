/*
 * Names an action kind and the class that ActionType instantiates for it.
 */
package com.zendeno.trigger;

public interface ActionFactory {
   public String getName();


   public Class getActionClass();
}
