package com.zendeno.config;

import com.welneria.framework.license.LicenseInfo2;
import com.welneria.framework.license.LicenseServerClient;

/**
 * License key checks for this major version; keys for this version and the next are accepted.
 */
public class LicenseKeyFormat extends LicenseServerClient {
    public static final int VERSION = 11;

    /**
     * Returns the second dot-separated number of VERSION. Example: "16.1.2" gives 1. It returns 0
     * when there is no dot or that segment is not a number.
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

    /**
     * The license server's reason for the last refused connection (status -6).
     */
    public static String getStatusMessage() {
        return getLastError();
    }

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
