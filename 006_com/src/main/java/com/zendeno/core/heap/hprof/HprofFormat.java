/*
 * Static helpers for the HPROF layout: the accepted header labels, the header length, the byte
 * sizes of basic field types, a bounded C-string reader and upward alignment.
 */
package com.zendeno.core.heap.hprof;

import com.zendeno.core.analysis.io.HeapDataReader;

public class HprofFormat {

    public static final String VERSION_1_0_1 = "JAVA PROFILE 1.0.1";
    public static final String VERSION_1_0_2 = "JAVA PROFILE 1.0.2";
    public static final String VERSION_1_0_3 = "JAVA PROFILE 1.0.3";

    public static final int HEADER_LENGTH = 30;

    /**
     * Type code 2 takes the id size of the given stream, and codes 4 to 11 have fixed widths of 1,
     * 2, 4 or 8 bytes. Any other code throws IllegalArgumentException.
     */
    public static int sizeOf(int type, HeapDataReader importStream) {
        switch (type) {
            case 2: return importStream.getIdSize();

            case 4: return 1;
            case 5: return 2;
            case 6: return 4;
            case 7: return 8;
            case 8: return 1;
            case 9: return 2;
            case 10: return 4;
            case 11: return 8;

            default: throw new IllegalArgumentException("Invalid type " + type);
        }
    }


    /**
     * offset[0] is an in-out cursor that ends one byte past the last byte examined. Any zero byte,
     * or any byte of 128 or above (negative as a Java byte), ends the text. Example: "JAVA PROFILE
     * 1.0.2" followed by a zero byte returns those 18 characters and leaves offset[0] at 19.
     */
    public static String readCString(HeapDataReader importStream, long[] offset, int maxLength) {
        StringBuffer buf = new StringBuffer( 20);
        byte b = importStream.readByteAt(offset[0]++);
        while ((b > 0) && (buf.length() < maxLength)) {
            buf.append( (char)b);
            b = importStream.readByteAt(offset[0]++);
        }
        return buf.toString();
    }


    /**
     * Rounds l up to a multiple of align: alignUp(13, 8) = (1 + 1) * 8 = 16, while alignUp(16, 8)
     * stays 16. An align of zero throws ArithmeticException.
     */
    public static long alignUp(long l, long align) {
        return (l / align + (l % align > 0 ? 1 : 0)) * align;
    }

}
