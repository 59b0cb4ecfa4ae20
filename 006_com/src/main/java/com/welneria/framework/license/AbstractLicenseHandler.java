package com.welneria.framework.license;

import java.awt.Component;

/**
 * License handler of a product: the shared key entry panel, with its checks, where the product
 * supplies the license store, the messages for refused keys and the auto-evaluation data under
 * these names. Each refusal status of the panel's key check is shown by one message: -2 an expired
 * key, -3 an invalid key, -8 a key of a previous major release, -9 of a newer one, -10 of another
 * product; other problems go to showWarningMessage.
 */
public abstract class AbstractLicenseHandler extends LicensePanel {

    public AbstractLicenseHandler(Component freezeComponent) {
        super(freezeComponent);
    }

    public abstract License getLicenseInfo();

    protected abstract void showLicenseExpiredMessage();

    protected abstract void showLicenseInvalidMessage();

    protected abstract void showLicensePreviousMessage();

    protected abstract void showLicenseNewerMessage();

    protected abstract void showLicenseOtherProductMessage();

    protected abstract void showWarningMessage(String message);

    protected abstract int getAutoEvalValidity();

    protected abstract String getAutoEvalProduct();

    protected abstract int getProductVersion();

    /**
     * The key as typed, not trimmed, so that stray whitespace shows in a support request.
     */
    protected String getEnteredKey() {
        return getRawKey();
    }

    @Override
    public License getLicenseStore() {
        return getLicenseInfo();
    }

    @Override
    protected void onKeyRejected() {
        showLicenseExpiredMessage();
    }

    @Override
    protected void onKeyExpired() {
        showLicenseInvalidMessage();
    }

    @Override
    protected void onKeyLimitReached() {
        showLicensePreviousMessage();
    }

    @Override
    protected void onKeyRevoked() {
        showLicenseNewerMessage();
    }

    @Override
    protected void onKeyNotForProduct() {
        showLicenseOtherProductMessage();
    }

    @Override
    protected void showError(String message) {
        showWarningMessage(message);
    }

    @Override
    protected int getEvalDays() {
        return getAutoEvalValidity();
    }

    @Override
    protected String getProductCode() {
        return getAutoEvalProduct();
    }

    @Override
    protected int getVersionSeries() {
        return getProductVersion();
    }
}
