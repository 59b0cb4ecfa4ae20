package com.zendeno.session;

import com.welneria.framework.license.License;
import com.welneria.framework.license.LicenseExpiryHandler;

/**
 * Key holder with no heartbeat. Its key format check is handed to ProbeIdResolver.
 */
public class ProbeSettings extends License {

    private static LicenseExpiryHandler sharedStore;
    private static final String PREFIX = "P";
    private static final int LENGTH = 38;

    /**
     * Static and shared by every instance. It must be set before getHeartbeatHandler is used, or
     * that returns null.
     */
    public static void setStore(LicenseExpiryHandler store) {
        sharedStore = store;
    }



    @Override
    protected Boolean getHeartbeatPolicy() {
        return Boolean.FALSE;
    }


    @Override
    protected String getProductId() {
        return PREFIX;
    }

    @Override
    protected int checkKeyFormat(String key) {
        return new ProbeIdResolver().parseProbeCode(key);
    }

    @Override
    protected LicenseExpiryHandler getHeartbeatHandler() {
        return sharedStore;
    }

    @Override
    protected int getConnectionLimit()
    {
        return LENGTH;
    }


}
