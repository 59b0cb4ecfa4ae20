/*
 * License subclass for the probe product. It fixes the product base "P", asks for 40 seats and
 * turns floating licensing off. It checks each key with a fresh LicenseValidator and reports
 * shutdowns to one listener, shared by all instances and set through a static setter.
 */
package com.zendeno.settings;

import com.welneria.framework.license.License;
import com.welneria.framework.license.LicenseServerClient;

public class ProbeLicenseValidator extends License {
    private static final String PRODUCT_CODE = "P";
    private static final int MAX_PROBES = 40;
    private static LicenseServerClient.ShutdownListener callback;

    public static void setCallback(LicenseServerClient.ShutdownListener callback) {
        ProbeLicenseValidator.callback = callback;
    }

    @Override
    protected Boolean getFloatingEnabled() {
        return Boolean.FALSE;
    }

    @Override
    protected String getProductBase() {
        return "P";
    }

    @Override
    protected int checkKey(String initialValue) {
        return (new LicenseValidator()).validateKey(initialValue);
    }

    @Override
    protected LicenseServerClient.ShutdownListener getShutdownListener() {
        return callback;
    }

    @Override
    protected int getSeatsRequested() {
        return 40;
    }
}
