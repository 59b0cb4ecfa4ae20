/*
 * Runs the license-entry flow through LicenseMessageHandler and clears the stored license key from
 * ConfigManager when the license is reset.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseAction;
import com.welneria.framework.license.LicenseHandler;
import com.zendeno.config.ConfigManager;

public class LicenseEntryAction extends LicenseAction {
    @Override
    protected LicenseHandler createHandler() {
        return new LicenseMessageHandler(this);
    }

    @Override
    protected void onLicenseReset() {
        ConfigManager.getInstance().clearLicenseKey();
    }
}
