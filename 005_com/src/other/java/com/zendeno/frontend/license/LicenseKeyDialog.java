/*
 * Supplies the license framework's key entry form with this package's message handler, and saves
 * the configuration asynchronously when the license is reset.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseForm;
import com.welneria.framework.license.LicenseMessageHandlerBase;
import com.zendeno.settings.ConfigManager;

public class LicenseKeyDialog extends LicenseForm {

    @Override
    protected LicenseMessageHandlerBase createMessageHandler() {
        return new LicenseMessageHandler(this);
    }

    @Override
    protected void resetLicense() {
        ConfigManager.getInstance().saveAsync();
    }
}
