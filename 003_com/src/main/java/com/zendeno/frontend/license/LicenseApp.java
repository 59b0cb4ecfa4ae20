/*
 * Connects the framework's license key dialog to this application, checking keys through
 * LicenseMessages and saving the configuration asynchronously when a license is stored.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseHandler;
import com.welneria.framework.license.LicenseKeyDialog;
import com.zendeno.config.ConfigManager;

public class LicenseApp extends LicenseKeyDialog {
  protected LicenseHandler createLicenseHandler() {
    return new LicenseMessages(this);
  }

  protected void storeLicense() {
    ConfigManager.getInstance().saveAsync();
  }
}
