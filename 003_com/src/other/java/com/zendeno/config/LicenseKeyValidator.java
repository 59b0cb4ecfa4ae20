/*
 * Checks license keys for product code 'J' and major version 16 with a prefix test, status checks,
 * a signature shortcut and an issuer-flag test; every other key goes to validateKey.
 * getMinorVersion reads the minor number from ConfigManager.VERSION.
 */
package com.zendeno.config;

import com.welneria.framework.license.KeyValidator;
import com.welneria.framework.license.LicenseKey;

/**
 * Checks license keys for ZendeNo.
 */
public class LicenseKeyValidator extends KeyValidator {

    public static final int MAJOR_VERSION_CODE = 16;

    /**
     * Example: '16.2.1' gives 2 and '16' gives 0; any parse failure also gives 0.
     */
    public static int getMinorVersion() {
        try{
            int index=ConfigManager.VERSION.indexOf(".");
            if(index<=-1) {
                return 0;
            }
            String minorVersionString=ConfigManager.VERSION.substring(index+1);
            index=minorVersionString.indexOf(".");
            if(index>-1) {
                minorVersionString=minorVersionString.substring(0,index);
            }
            int minorVersion=Integer.parseInt(minorVersionString);
            return minorVersion;
        }
        catch(Exception e) {
            return 0;
        }
    }
    @Override
    protected int getMajorVersion() {
        return MAJOR_VERSION_CODE;
    }

    @Override
    protected int getNextMajorVersion() {
        return getMajorVersion() + 1;
    }

    @Override
    protected char[] getProductCodes() {
        return new char[] {'J'};
    }

    public int checkLicense(String keyAsString) {
        // Keys starting with 'F-' are rejected with -11 before they are parsed.
        if (keyAsString.startsWith("F-")) {
            return -11;
        }

        LicenseKey key = new LicenseKey(keyAsString);
        int result = key.getStatus();

        if (result == -3 || result == -2) {
            return result;
        }

        String product = key.getProduct();
        String license = key.getSignature();
        if (product == null || license == null) {
            return -3;
        }

        // The signature shortcut applies only to keys not classed as unstamped; every other key
        // falls back to validateKey.
        if (!isUnstampedKey(key) &&
            (matchesSignature(license, key.getUserName() + product, 0x49, 0x1d, 0x40) ||
             matchesSignature(license, key.getUserName() + product, 0x5c, 0x2c, 0x0b))) {
            return key.getStatus();
        }
        else {
            return validateKey(keyAsString);
        }
    }

    private static boolean isUnstampedKey(LicenseKey key) {
        String issuerAndFlags = key.getFlags();
        if (issuerAndFlags == null || issuerAndFlags.isEmpty()) {
            return false;
        }
        else {
            // Null or empty flags count as stamped; otherwise the flags must contain '-J16-' or
            // '-J17-'.
            return !issuerAndFlags.contains("-J16-") &&
                    !issuerAndFlags.contains("-J17-");
        }
    }
}
