/*
 * Callback that License.notifyListeners invokes, in the order listeners were added, after a
 * license changes.
 */
package com.welneria.framework.license;

public interface LicenseChangeListener {

	void onLicenseChanged(LicenseEvent e);
}
