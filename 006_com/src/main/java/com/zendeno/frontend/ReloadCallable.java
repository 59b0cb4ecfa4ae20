/*
 * Callable wrapper around the controller's tearDownSession; it returns null once teardown has
 * finished.
 */
package com.zendeno.frontend;

import java.util.concurrent.Callable;

class ReloadCallable implements Callable {
	final ProfilingSessionController owner;
	ReloadCallable(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public Object call() {
		this.owner.tearDownSession();
		return null;
	}
}
