/*
 * Supplies product-specific parameters to the LicenseInfo base class: no trial, key prefix "J14",
 * a fixed key length and version 14. Key parsing is handed to KeyValidator.resolveUserName.
 */
package com.zendeno.settings;

import com.welneria.framework.license.LicenseClient;
import com.welneria.framework.license.LicenseInfo;

public class ZendeNoKeySpec extends LicenseInfo {
    private static final int KEY_LENGTH = 44;

    /**
     * Static, so the one listener set through setListener serves every instance.
     */
    private static LicenseClient.ShutdownListener listener;

    public static void setListener(LicenseClient.ShutdownListener listener) {
        ZendeNoKeySpec.listener = listener;
    }

    @Override
    protected boolean allowsTrial() {
        return false;
    }

    @Override
    public String getKeyPrefix() {
        // Builds "J" plus the version number, e.g. "J14".
        return "J" + getVersionNumber();
    }

    @Override
    protected int parseKey(String key) {
        return new KeyValidator().resolveUserName(key);
    }

    @Override
    protected LicenseClient.ShutdownListener getListener() {
        return listener;
    }

    @Override
    protected int getKeyLength() {
        return KEY_LENGTH;
    }

    @Override
    protected int getVersionNumber() {
        return 14;
    }

    @Override
    protected String getProductName() {
        return "ZendeNo";
    }

}
