/*
 * Validates probe key strings for the probe settings on top of the framework's
 * LicenseServerClient, whose overrides supply a version range of 8 to 9 and the single valid
 * character 'J'. parseProbeCode maps a key to a status code.
 */
package com.zendeno.session;

import com.welneria.framework.license.LicenseInfo2;
import com.welneria.framework.license.LicenseServerClient;

public class ProbeIdResolver extends LicenseServerClient {

    public static final int DEFAULT_LENGTH = 8;

    @Override
    protected int getMinVersion()
    {
        return DEFAULT_LENGTH;
    }

    @Override
    protected int getMaxVersion()
    {
        return getMinVersion() + 1;
    }

    @Override
    protected char[] getValidChars()
    {
        return new char[]{'J'};
    }


    /**
     * "F-" is checked on the raw key and "W-" after trimming. Parser statuses -3 and -2 return as
     * is, and a missing base key or extras gives -3. A match of either matchesSingle check returns
     * the parser status, and every other key is decided by validateKey.
     */
    public int parseProbeCode(String key) {

        if (key.startsWith("F-"))
            return -11;
        // LicenseInfo2 takes "W-" keys as well formed; here they are malformed.
        if (key.trim().startsWith("W-"))
            return -3;
        LicenseInfo2 parser = new LicenseInfo2(key);
        int status = parser.getStatus();
        if (status == -3 || status == -2)
            return status;
        String serialNumber = parser.getBaseKey();
        String featureList = parser.getExtras();
        if (serialNumber == null || featureList == null)
            return -3;
        if (matchesSingle(featureList, parser.getPrefix() + serialNumber, 33, 14, 85) ||
                matchesSingle(featureList, parser.getPrefix() + serialNumber, 42, 30, 88))
            return parser.getStatus();

        return validateKey(key);
    }
}
