/*
 * Binds the generic license settings to this product: its name, the environment variable for the
 * key, product code 46, and major version 16 with the tag 'J16'. Mode is lenient whenever the
 * application is not strict. Each key check uses a new LicenseKeyValidator, and all instances
 * share one static callback set through setLicenseCallback.
 */
package com.zendeno.config;

import com.welneria.framework.Application;
import com.welneria.framework.license.KeyValidator;
import com.welneria.framework.license.LicenseSettings;

public class ProductLicenseSettings extends LicenseSettings {

    private static final int PRODUCT_CODE_NUMBER = 46;
    /**
     * Null until setLicenseCallback is called, and getCallback returns it as is.
     */
    private static KeyValidator.Callback licenseCallback;

    public static void setLicenseCallback(KeyValidator.Callback licenseCallback) {
        ProductLicenseSettings.licenseCallback = licenseCallback;
    }

    @Override
    protected boolean isLenient() {
        return !Application.getInstance().isStrict();
    }

    @Override
    public String getProductTag() {
        return "J" + getMajorVersion();
    }

    @Override
    protected int checkKey(String keyString) {
        return new LicenseKeyValidator().checkLicense(keyString);
    }

    @Override
    protected KeyValidator.Callback getCallback() {
        return licenseCallback;
    }

    @Override
    protected int getProductCode() {
        return PRODUCT_CODE_NUMBER;
    }

    @Override
    protected int getMajorVersion() {
        return LicenseKeyValidator.MAJOR_VERSION_CODE;
    }

    @Override
    protected String getProductName() {
        return "ZendeNo";
    }

    @Override
    protected String getLicenseKeyVariable() {
       return "ZENDENO_LICENSE_KEY";
    }
}
