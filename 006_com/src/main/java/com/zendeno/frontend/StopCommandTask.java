/*
 * Adapts CommandLauncher.runStopCommand to a Callable for the wait dialog; call always returns
 * null.
 */
package com.zendeno.frontend;

import java.util.concurrent.Callable;

class StopCommandTask implements Callable {
	final CommandLauncher commandlauncher;

	StopCommandTask(CommandLauncher commandlauncher) {
		this.commandlauncher = commandlauncher;
	}

	@Override
	public Object call() {
		commandlauncher.runStopCommand();
		return null;
	}
}
