/*
 * Callback contract with one no-argument method, execute, that runs an action.
 */
package com.zendeno.frontend.config.intercept.methods;

public interface ActionCallback {
	void execute();
}
