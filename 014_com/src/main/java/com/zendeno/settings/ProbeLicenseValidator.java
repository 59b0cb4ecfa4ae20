package com.zendeno.settings;

import com.welneria.framework.license.KeyValidator;
import com.welneria.framework.license.License;

/**
 * License for probes: no trial, product code "P", at most 40 probes. Keys are checked by
 * LicenseValidator.
 */
public class ProbeLicenseValidator extends License {
    private static final String PRODUCT_CODE = "P";
    private static final int MAX_PROBES = 40;
    private static KeyValidator.Callback callback;

    /**
     * The callback is static and shared by all instances. It stays null until it is set.
     */
    public static void setCallback(KeyValidator.Callback callback) {
        ProbeLicenseValidator.callback = callback;
    }

    @Override
    protected Boolean isTrialAllowed() {
        return Boolean.FALSE;
    }

    @Override
    protected String getProductCode() {
        return "P";
    }

    @Override
    protected int validateKey(String initialValue) {
        return (new LicenseValidator()).validateKey(initialValue);
    }

    @Override
    protected KeyValidator.Callback getCallback() {
        return callback;
    }

    @Override
    protected int getMaxProbes() {
        return 40;
    }
}
