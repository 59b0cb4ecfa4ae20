package com.zendeno.settings;

import com.welneria.framework.license.LicenseInfo2;
import com.welneria.framework.license.LicenseServerClient;

/**
 * Key validator for keys of version 10, at most 11 with the one-character 'J' prefix.
 */
public class LicenseValidator extends LicenseServerClient {
    public static final int KEY_LENGTH = 10;

    @Override
    protected int getMinVersion() {
        return 10;
    }

    @Override
    protected int getMaxVersion() {
        return this.getMinVersion() + 1;
    }

    @Override
    protected char[] getValidChars() {
        return new char[]{'J'};
    }

    /**
     * Keys beginning with "F-" are refused with -11, "W-" keys with -3. Parser errors -2 and -3 are
     * returned as is, and a missing payload or checksum gives -3.
     */
    public int validateKey(String initialValue) {
        if (initialValue.startsWith("F-")) {
            return -11;
        } else if (initialValue.trim().startsWith("W-")) {
            // LicenseInfo2 takes "W-" keys as well formed; here they are malformed.
            return -3;
        } else {
            LicenseInfo2 parser = new LicenseInfo2(initialValue);
            int errorCode = parser.getStatus();
            if (errorCode != -3 && errorCode != -2) {
                String payload = parser.getBaseKey();
                String checksum = parser.getExtras();
                if (payload != null && checksum != null) {
                    // Two signature parameter sets are tried in turn before the fallback
                    // validation. On a match the parser's own error code is returned.
                    if (matchesSingle(checksum, parser.getPrefix() + payload, 37, 29, 12)) {
                        return parser.getStatus();
                    } else {
                        return matchesSingle(checksum, parser.getPrefix() + payload, 53, 41, 61) ? parser.getStatus() : super.validateKey(initialValue);
                    }
                } else {
                    return -3;
                }
            } else {
                return errorCode;
            }
        }
    }
}
