/*
 * Receives messages through handle and reports through isActive whether it is active.
 */
package com.welneria.framework.listener;

public interface Handler {

	public void handle(Object message);

	boolean isActive();

}
