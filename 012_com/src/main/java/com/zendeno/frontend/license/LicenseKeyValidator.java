/*
 * Maps a license key string to an int code after trimming it: -3 for every rejected key, -1 for an
 * accepted key starting with A, L or S, and the inherited evaluation result for an E or T key
 * whose checksum passes.
 */
package com.zendeno.frontend.license;

import com.common.app.license.AbstractKeyValidator;
import com.common.app.license.LicenseKeyDecoder;

public class LicenseKeyValidator extends AbstractKeyValidator
{
    private LicenseKeyValidator()
    {
    }

    public static int validateKey(String s)
    {
        if (s == null)
            return -3;
        s = s.trim();
        // This is a cheap shape gate applied before any decoding: at least three characters, a
        // dash as the second character and a '#' somewhere in the key.
        if (s.length() < 3 || s.charAt(1) != '-' || s.indexOf('#') == -1)
            return -3;
        switch (s.charAt(0)) {

            case 69: // 'E'
            case 84: // 'T'
                // The evaluation result is computed first but only returned once the checksum also
                // holds; otherwise the key is rejected with -3.
                int res = getEvaluationResult(s);
                if (!verifyChecksum(s))
                    return -3;
                else
                    return res;

            case 65: // 'A'
                return checkKeyStructure(s);

            case 76: // 'L'
                return checkKeyStructure(s);

            default:
                return -3;

            case 83: // 'S'
                return checkKeyStructure(s);
        }
    }

    private static int checkKeyStructure(String s)
    {
        // Both the inherited part count, which must be exactly two, and the checksum must pass;
        // either failure gives -3.
        if (getKeyPartCount(s) != 2)
            return -3;
        if (!verifyChecksum(s))
            return -3;
        else
            return -1;
    }

    private static boolean verifyChecksum(String s)
    {
        LicenseKeyDecoder comb = new LicenseKeyDecoder(s);
        if (!comb.isValid())
            return false;
        s = comb.getDecodedKey();
        String prefix = getKeyPrefix(s);
        String suffix = getKeySuffix(s);
        // A decoded key lacking a prefix or suffix fails before the hash is checked.
        if (suffix == null || prefix == null)
            return false;
        else
            return checkHash(suffix, prefix, 3, 8, 13);
    }
}
