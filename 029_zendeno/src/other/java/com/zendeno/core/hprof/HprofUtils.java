/*
 * Shared helpers for reading an HPROF file: the accepted header versions and header length, the
 * byte width of a field type code, a zero-terminated string reader and rounding up to a block
 * size.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.storage.buffer.AbstractBuffer;

public class HprofUtils {

    public static final String VERSION_1_0_1 = "JAVA PROFILE 1.0.1";
    public static final String VERSION_1_0_2 = "JAVA PROFILE 1.0.2";
    public static final String VERSION_1_0_3 = "JAVA PROFILE 1.0.3";
    public static final int HEADER_LENGTH = 30;

    /**
     * Type code 2 takes the buffer's pointer size and the others take a fixed 1, 2, 4 or 8 bytes;
     * an unlisted code throws.
     */
    public static int typeSize(int type, AbstractBuffer buf) {
        switch (type) {
            case 2:
                return buf.getPointerSize();
            case 4:
            case 8:
                return 1;
            case 5:
            case 9:
                return 2;
            case 6:
            case 10:
                return 4;
            case 7:
            case 11:
                return 8;
            default:
                throw new IllegalArgumentException("Invalid type " + type);
        }
    }

    /**
     * Stops at a zero byte, a negative byte or max characters, and pos ends one past the last byte
     * read.
     */
    public static String readString(AbstractBuffer buf, long[] pos, int max) {
        StringBuilder sb = new StringBuilder(20);
        for (byte b = buf.getByteAt(pos[0]++); b > 0 && sb.length() < max; b = buf.getByteAt(pos[0]++)) {
            sb.append((char)b);
        }
        return sb.toString();
    }

    /**
     * Example: roundUpTo(10, 8) = (1 + 1) * 8 = 16, while roundUpTo(16, 8) stays 16.
     */
    public static long roundUpTo(long n, long block) {
        return (n / block + (n % block > 0 ? 1 : 0)) * block;
    }
}
