/*
 * A volatile flag lets one thread request cancellation that another thread polls through
 * isCancelled.
 */
package com.welneria.framework.classsource;

public class CancelFlag implements CancelCheck {
	private volatile boolean cancelFlag = false;

	@Override
	public boolean isCancelled() {
		return cancelFlag;
	}

	public void setCancelled(boolean flag) {
		cancelFlag = flag;
	}
}
