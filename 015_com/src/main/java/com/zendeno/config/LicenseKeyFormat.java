package com.zendeno.config;

import com.welneria.framework.license.LicenseInfo2;
import com.welneria.framework.license.LicenseServerClient;

/**
 * License key checks for this major version; keys for this version and the next are accepted.
 */
public class LicenseKeyFormat extends LicenseServerClient {
    public static final int VERSION = 11;

    @Override
    protected int getMinVersion() {
        return VERSION;
    }

    @Override
    protected int getMaxVersion() {
        return getMinVersion() + 1;
    }

    @Override
    protected char[] getValidChars() {
        return new char[] { 'J' };
    }

    /**
     * "F-" keys return the negated version, "W-" keys -3. Key versions -3 and -2 are returned as
     * they are; a key without segment or checksum returns -3.
     */
    public int parseLicenseKey(String licenseKey) {
        if (licenseKey.startsWith("F-")) {
            return -VERSION;
        }
        // LicenseInfo2 takes "W-" keys as well formed; here they are malformed.
        if (licenseKey.trim().startsWith("W-")) {
            return -3;
        }
        LicenseInfo2 key = new LicenseInfo2(licenseKey);
        int version = key.getStatus();
        if (version == -3 || version == -2) {
            return version;
        }
        String segment = key.getBaseKey();
        String checksum = key.getExtras();
        if (segment == null || checksum == null) {
            return -3;
        }
        // A key matching either checksum is accepted locally with its version; anything else goes
        // to the server-side validation.
        if (matchesSingle(checksum, key.getPrefix() + segment, 53, 41, 61) ||
                matchesSingle(checksum, key.getPrefix() + segment, 52, 59, 33)) {
            return key.getStatus();
        }
        return validateKey(licenseKey);
    }
}
