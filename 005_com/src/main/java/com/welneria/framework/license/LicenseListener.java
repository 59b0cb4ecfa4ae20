/*
 * Callback whose single method receives each LicenseEvent.
 */
package com.welneria.framework.license;

public interface LicenseListener {
   void onLicenseEvent(LicenseEvent event);
}
