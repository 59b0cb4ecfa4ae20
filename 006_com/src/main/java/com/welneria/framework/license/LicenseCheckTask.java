/*
 * Callable that validates a key, name and company against a License store, so the floating-license
 * check can run under a wait dialog. The Integer it returns is the status that
 * LicensePanel.activateLicense interprets.
 */
package com.welneria.framework.license;

import java.util.concurrent.Callable;

class LicenseCheckTask implements Callable {
	final License store;
	final String licenseKey;
	final String userName;
	final String company;
	final LicensePanel panel;

	LicenseCheckTask(LicensePanel panel, License store, String licenseKey, String userName, String company) {
		this.panel = panel;
		this.store = store;
		this.licenseKey = licenseKey;
		this.userName = userName;
		this.company = company;
	}

	public Integer checkLicense() throws Exception {
		return store.validate(licenseKey, userName, company);
	}

	@Override
	public Object call() throws Exception {
		return checkLicense();
	}
}
