/*
 * When run, calls HelperClient.reset and does nothing else with its owner controller.
 */
package com.zendeno.frontend;

import com.zendeno.frontend.elevation.HelperClient;

class ElevateRightsTask implements Runnable {
	final ProfilingSessionController owner;
	ElevateRightsTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		HelperClient.reset();
	}
}
