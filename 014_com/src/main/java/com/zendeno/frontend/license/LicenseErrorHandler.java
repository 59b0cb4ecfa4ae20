/*
 * Plugs the license dialog into the generic license handler: it creates a LicenseErrorDialog
 * parented to this handler, supplies no extra message, and saves the profiler configuration
 * asynchronously when it closes.
 */
package com.zendeno.frontend.license;

import com.welneria.framework.license.LicenseHandler;
import com.welneria.framework.license.LicensePanel;
import com.zendeno.settings.ProfilerConfig;

public class LicenseErrorHandler extends LicenseHandler {
    @Override
    protected LicensePanel createHandler() {
        return new LicenseErrorDialog(this);
    }

    @Override
    protected String getMessage() {
        return null;
    }

    @Override
    protected void onClose() {
        ProfilerConfig.getInstance().saveAsync();
    }
}
