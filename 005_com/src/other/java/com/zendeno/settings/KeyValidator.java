/*
 * Checks license keys against version 14 through the LicenseClient base class, with 14 as the
 * minimum, 15 as the maximum and 'J' as the only key prefix. resolveUserName, called from
 * ZendeNoKeySpec.parseKey, returns a status number.
 */
package com.zendeno.settings;

import com.welneria.framework.license.LicenseClient;
import com.welneria.framework.license.LicenseInfo2;

public class KeyValidator extends LicenseClient {
    public static final int MAJOR_VERSION = 14;

    @Override
    protected int getMinVersion() {
        return MAJOR_VERSION;
    }

    @Override
    protected int getMaxVersion() {
        return getMinVersion() + 1;
    }

    @Override
    protected char[] getKeyPrefixes() {
        return new char[] { 'J' };
    }

    /**
     * Some keys return at once: those with the "F-" prefix, those whose LicenseInfo2 status is -3
     * or -2, and those missing a base part or extras. Otherwise validateKey decides when the raw
     * key lacks the "-J14-" marker or the extras match neither checksum parameter set.
     */
    public int resolveUserName(String userName) {
        if (userName.startsWith("F-")) {
            return -11;
        }
        LicenseInfo2 licenseInfo2 = new LicenseInfo2(userName);
        int status = licenseInfo2.getStatus();
        if (status == -3 || status == -2) {
            return status;
        }
        String baseKey = licenseInfo2.getBaseKey();
        String extra = licenseInfo2.getExtras();
        if (baseKey != null && extra != null) {
            if (lacksJ14Marker(licenseInfo2) || !verifyChecksum(extra, licenseInfo2.getPrefix() + baseKey, 83, 52, 3)
                    && ! verifyChecksum(extra, licenseInfo2.getPrefix() + baseKey, 36, 86, 26)) {
                return validateKey(userName);
            }
            return licenseInfo2.getStatus();
        }
        return -3;
    }

    /**
     * A null or empty raw key does not count as lacking the marker.
     */
    private static boolean lacksJ14Marker(LicenseInfo2 licenseInfo2) {
        String rawKey = licenseInfo2.getRawKey();
        return rawKey != null && !rawKey.isEmpty() && !rawKey.contains("-J14-");
    }

}
