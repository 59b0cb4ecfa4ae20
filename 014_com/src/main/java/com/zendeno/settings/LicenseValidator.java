package com.zendeno.settings;

import com.welneria.framework.license.KeyParser;
import com.welneria.framework.license.KeyValidator;

/**
 * Key validator for keys of length 10, at most 11 with the one-character 'J' prefix.
 */
public class LicenseValidator extends KeyValidator {
    public static final int KEY_LENGTH = 10;

    @Override
    protected int getKeyLength() {
        return 10;
    }

    @Override
    protected int getMaxKeyLength() {
        return this.getKeyLength() + 1;
    }

    @Override
    protected char[] getProductPrefix() {
        return new char[]{'J'};
    }

    /**
     * Keys beginning with "F-" are refused with -11. Parser errors -2 and -3 are returned as is,
     * and a missing payload or checksum gives -3.
     */
    public int validateKey(String initialValue) {
        if (initialValue.startsWith("F-")) {
            return -11;
        } else {
            KeyParser parser = new KeyParser(initialValue);
            int errorCode = parser.getErrorCode();
            if (errorCode != -3 && errorCode != -2) {
                String payload = parser.getPayload();
                String checksum = parser.getChecksum();
                if (payload != null && checksum != null) {
                    // Two signature parameter sets are tried in turn before the fallback
                    // validation. On a match the parser's own error code is returned.
                    if (this.matchesSignature(checksum, parser.getPrefix() + payload, 37, 29, 12)) {
                        return parser.getErrorCode();
                    } else {
                        return this.matchesSignature(checksum, parser.getPrefix() + payload, 53, 41, 61) ? parser.getErrorCode() : this.validateFallback(initialValue);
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
