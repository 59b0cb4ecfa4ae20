package com.zendeno.session;

import com.welneria.framework.license.License;
import com.welneria.framework.license.LicenseExpiryHandler;
import com.welneria.framework.license.LicenseServerClient;

/**
 * Key holder with no heartbeat. Its key format check is handed to ProbeIdResolver.
 */
public class ProbeSettings extends License {

    private static LicenseExpiryHandler sharedStore;
    private static final String PREFIX = "P";
    private static final int LENGTH = 38;
    private int daysRemaining;

    /**
     * Static and shared by every instance. It must be set before getHeartbeatHandler is used, or
     * that returns null.
     */
    public static void setStore(LicenseExpiryHandler store) {
        sharedStore = store;
    }

    /**
     * A non-negative validation status is the number of days the key has left (evaluation and
     * temporary keys); it is kept for the license message of the windows.
     */
    public void applyStatus(int status) {
        daysRemaining = status;
    }

    public int getDaysRemaining() {
        return daysRemaining;
    }

    /**
     * Writes the accepted key with the rest of the configuration.
     */
    public void saveState() {
        ConfigStore.getInstance().saveDefault();
    }

    @Override
    protected Boolean getFloatingEnabled() {
        return Boolean.FALSE;
    }


    @Override
    protected String getProductBase() {
        return PREFIX;
    }

    @Override
    protected int checkKey(String key) {
        return new ProbeIdResolver().parseProbeCode(key);
    }

    @Override
    protected LicenseServerClient.ShutdownListener getShutdownListener() {
        return sharedStore == null ? null : sharedStore::onExpired;
    }

    @Override
    protected int getSeatsRequested()
    {
        return LENGTH;
    }


}
