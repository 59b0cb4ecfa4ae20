package com.zendeno.session;

import com.welneria.framework.license.LicenseKeyParser;
import com.welneria.framework.license.LicenseValidator;

/**
 * Validates keys with the J prefix and versions 8 to 9, as given by getMinVersion and
 * getMaxVersion.
 */
public class ProbeIdResolver extends LicenseValidator {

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
    protected char[] getValidPrefixes()
    {
        return new char[]{'J'};
    }


    /**
     * An "F-" key returns -11 at once. Statuses -3 and -2 from the parser are passed through.
     * Missing parts give -3. If either checksum matches, the parser status is returned, otherwise
     * the base validation decides.
     */
    public int parseProbeCode(String key) {

        if (key.startsWith("F-"))
            return -11;
        LicenseKeyParser parser = new LicenseKeyParser(key);
        int status = parser.getStatus();
        if (status == -3 || status == -2)
            return status;
        String serialNumber = parser.getKeyCode();
        String featureList = parser.getFeatureList();
        if (serialNumber == null || featureList == null)
            return -3;
        if (verifyChecksum(featureList, parser.getProductName() + serialNumber, 33, 14, 85) ||
                verifyChecksum(featureList, parser.getProductName() + serialNumber, 42, 30, 88))
            return parser.getStatus();

        return validateKey(key);
    }
}
