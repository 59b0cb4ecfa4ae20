/*
 * Identifies the format of a snapshot file by matching its first 20 bytes against fixed
 * signatures, reading through a gzip layer when the file starts with the gzip magic bytes. detect
 * opens and closes the file itself and returns null on an IOException, on a file of 20 bytes or
 * fewer, or when no signature matches. Each constant carries a display name and a compressed flag.
 */
package com.zendeno.core.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public enum SnapshotFormat {

    ZENDENO("ZendeNo", false),
    HPROF("HPROF", true),
    PHD("PHD", true),
    JFR("FlightRecorder", false);

    private static final int HEADER_SIZE = 20;

    private String displayName;
    private final boolean compressed;

    SnapshotFormat(String displayName, boolean compressed) {
        this.displayName = displayName;
        this.compressed = compressed;
    }

    public static SnapshotFormat detect(File file) {
        // Strictly greater, so a file of exactly 20 bytes returns null without being opened.
        if (file.length() > HEADER_SIZE) {
            InputStream is = null;
            try {
                byte header[] = new byte[HEADER_SIZE];
                is = new BufferedInputStream(new FileInputStream(file));
                // The mark lets reset rewind to the first byte, so the gzip stream decodes from
                // the start of the file.
                is.mark(HEADER_SIZE);
                is.read(header);
                // gzip magic: read the header from the decompressed data instead
                if (header[0] == (byte) 0x1f && header[1] == (byte) 0x8b) {
                    // Cleared so a short decompressed read leaves zeros rather than leftover
                    // compressed bytes.
                    Arrays.fill(header, (byte) 0);
                    is.reset();
                    is = new GZIPInputStream(is);
                    is.read(header);
                }
                return detectFromHeader(header);
            } catch (IOException ignored) {
                return null;
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException ignored) {
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Signatures are tested in order and the first match wins; unknown headers give null.
     */
    private static SnapshotFormat detectFromHeader(byte[] header) {
        if (header[0] == (byte) 0xca && header[1] == (byte) 0xfe &&
                header[2] == (byte) 0xd0 && header[3] == (byte) 0x0d) {
            return SnapshotFormat.ZENDENO;
        } else if (header[0] == 0 && header[1] == 0x12 && header[2] == 'p' && header[3] == 'o' &&
                header[4] == 'r' && header[5] == 't' && header[6] == 'a' && header[7] == 'b') {
            return SnapshotFormat.PHD;
        } else if (matchesHeader(header, "JAVA PROFILE 1.0.1") ||
                matchesHeader(header, "JAVA PROFILE 1.0.2") ||
                matchesHeader(header, "JAVA PROFILE 1.0.3")) {
            return SnapshotFormat.HPROF;
        } else if (header[0] == 'F' && header[1] == 'L' && header[2] == 'R' && header[3] == 0) {
            return SnapshotFormat.JFR;
        } else {
            return null;
        }
    }

    /**
     * Builds a string from the header's bytes up to the first zero byte and compares it with s as
     * a whole. For "JAVA PROFILE 1.0.2" (18 characters) a match needs those bytes followed by a
     * zero at index 18, or nothing more at all.
     */
    private static boolean matchesHeader(byte[] header, String s) {
        StringBuilder sb = new StringBuilder(HEADER_SIZE);
        for(int i=0; i<header.length;) {
            byte b = header[i++];
            if (b == 0) {
                break;
            }
            sb.append((char) b);
        }
        return sb.toString().equals(s);
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean getCompressed() {
        return compressed;
    }
}
