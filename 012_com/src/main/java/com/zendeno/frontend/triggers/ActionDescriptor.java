/*
 * Pairs an action's name with the Action2 subclass that implements it.
 */
package com.zendeno.frontend.triggers;

public interface ActionDescriptor {
   String getName();

   Class<? extends Action2> getActionClass();
}
