package com.zendeno.config;

import com.welneria.framework.license.License;
import com.welneria.framework.license.LicenseServerClient;

/**
 * License for this product, bound to this major version through the host id and key format.
 */
public class ProductLicense extends License {
    private static final int LICENSE_CODE = 41;
    private static LicenseServerClient.ShutdownListener licenseProvider;
    private String licenseMode;

    /**
     * Static, so one provider is shared by all license instances.
     */
    public static void setLicenseProvider(LicenseServerClient.ShutdownListener licenseProvider) {
        ProductLicense.licenseProvider = licenseProvider;
    }

    /**
     * How the key was obtained, for example "Auto" for an evaluation key fetched automatically.
     */
    public void setLicenseMode(String licenseMode) {
        this.licenseMode = licenseMode;
    }

    @Override
    protected Boolean getFloatingEnabled() {
        // Always reports no cached result.
        return Boolean.FALSE;
    }

    @Override
    public String getProductBase() {
        // For example "J11" with version 11.
        return "J" + LicenseKeyFormat.VERSION;
    }

    @Override
    protected int checkKey(String key) {
        return new LicenseKeyFormat().parseLicenseKey(key);
    }

    @Override
    protected LicenseServerClient.ShutdownListener getShutdownListener() {
        return licenseProvider;
    }

    @Override
    protected int getSeatsRequested() {
        return LICENSE_CODE;
    }

    /**
     * Days left on the stored evaluation or temporary key, as its key check gives them; 0 for a
     * key without an end date, a key that ran out, or no key.
     */
    public int getRemainingDays() {
        return Math.max(0, checkKey(getKey()));
    }
}
