/*
 * Recognizes the format of a profiling or heap-dump file from its first 20 bytes, reading through
 * gzip if the file is compressed. detect opens the file, unzips the header when the gzip magic is
 * present, and hands the bytes to detectFromHeader. detectFromHeader tries the known signatures in
 * a fixed order, and the first match wins. detect returns null for files that are too short,
 * unreadable or unrecognized. Each constant also carries a display label and whether it is a
 * heap-dump format.
 */
package com.zendeno.core.base;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

public enum AgentType {
    ZENDENO   ("ZendeNo", false),
    HPROF       ("HPROF", true),
    PHD         ("PHD", true),
    JFR         ("FlightRecorder", false),
    ;

    /**
     * The number of header bytes read. A file must be strictly longer than this to be classified
     * at all.
     */
    private static final int HEADER_SIZE = 20;

    private final String label;
    private final boolean heapDump;

    AgentType(String label, boolean heapDump) {
        this.label = label;
        this.heapDump = heapDump;
    }

    public static AgentType detect(File file) {
        // A file of exactly 20 bytes fails this test and yields null.
        if(file.length() > HEADER_SIZE) {
            InputStream inputStream = null;
            try {
                byte[] buffer = new byte[HEADER_SIZE];
                inputStream = new BufferedInputStream(new FileInputStream(file));
                inputStream.mark(HEADER_SIZE);
                // read can fill fewer than 20 bytes. Any bytes it does not reach stay zero, which
                // only makes a match less likely.
                inputStream.read(buffer);
                if(buffer[0] == (byte) 0x1f && buffer[1] == (byte) 0x8b) {
                    // magic numbers at the beginning of a gzip stream - unzip the header bytes and move on
                    Arrays.fill(buffer, (byte) 0);
                    // reset rewinds to the mark set above, so GZIPInputStream sees the compressed
                    // stream from its first byte. The buffer was zeroed just before, so a short
                    // decompressed read leaves zeros in it, not leftover compressed bytes.
                    inputStream.reset();
                    inputStream = new GZIPInputStream(inputStream);
                    inputStream.read(buffer);
                }
                // Any IOException, including a corrupt gzip header, skips this return and ends in
                // the null below.
                return detectFromHeader(buffer);
            } catch(IOException e) {
                // ignore
            } finally {
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch(IOException e) {
                        // nothing to do
                    }
                }
            }
        }
        return null;
    }

    private static AgentType detectFromHeader(byte[] header) {
        if(header[0] == (byte) 0xca && header[1] == (byte) 0xfe && header[2] == (byte) 0xd0 && header[3] == (byte) 0x0d) {
            return ZENDENO;
        }
        if(header[0] == 0x00 && header[1] == 0x12 && header[2] == 0x70 && header[3] == 0x6f && header[4] == 0x72 && header[5] == 0x74 && header[6] == 0x61 && header[7] == 0x62) {
            return PHD;
        }
        // Each HPROF variant needs the text before the first zero byte to equal the whole string.
        // For example, "JAVA PROFILE 1.0.2" followed by a zero matches. If no zero byte occurs in
        // the 20 bytes, the text is 20 characters long and can never equal an 18-character version
        // string.
        if(    startsWithText(header, "JAVA PROFILE 1.0.1")
            || startsWithText(header, "JAVA PROFILE 1.0.2")
            || startsWithText(header, "JAVA PROFILE 1.0.3")) {
            return HPROF;
        }
        if(header[0] == 'F' && header[1] == 'L' && header[2] == 'R' && header[3] == '\0') {
            return JFR;
        }
        return null;
    }

    /**
     * Builds a string from the bytes up to the first zero, taking each byte as one char, and
     * compares it for exact equality, not as a prefix.
     */
    private static boolean startsWithText(byte[] buffer, String s) {
        StringBuilder builder = new StringBuilder(HEADER_SIZE);
        for (int i = 0; i < buffer.length; i++) {
            byte b = buffer[i];
            if  (b != 0)
                builder.append((char) b);
            else
                break;
        }
        return builder.toString().equals(s);
    }

    public String getLabel() {
        return label;
    }

    public boolean isHeapDump() {
        return heapDump;
    }
}
