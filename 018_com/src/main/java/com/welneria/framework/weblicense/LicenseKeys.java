package com.welneria.framework.weblicense;

import java.io.IOException;
import java.io.InputStream;

/**
 * The license server's public key (X.509 encoded), read from the resource
 * {@code license_server_key.der} bundled next to this class. Without that resource the key is
 * empty, so no server signature verifies and no session starts.
 */
class LicenseKeys {
    static final byte[] PUBLIC_KEY = readKey();

    private static byte[] readKey() {
        try (InputStream in = LicenseKeys.class.getResourceAsStream("license_server_key.der")) {
            return in == null ? new byte[0] : in.readAllBytes();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
