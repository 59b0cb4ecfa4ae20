/*
 * Callback that is run on the Swing event thread when a license-server heartbeat fails.
 */
package com.welneria.framework.license;

public interface LicenseExpiryHandler {

	void onExpired();
}
