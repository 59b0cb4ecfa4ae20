/*
 * Constants and helpers for the HPROF format: accepted header versions, value widths by type code,
 * a bounded header string reader and rounding up to a multiple.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.heap.io.HprofReader;

public class HprofUtils {

    public static final String VERSION_1_0_1 = "JAVA PROFILE 1.0.1";
    public static final String VERSION_1_0_2 = "JAVA PROFILE 1.0.2";
    public static final String VERSION_1_0_3 = "JAVA PROFILE 1.0.3";

    public static final int HEADER_LENGTH = 30;

	/**
	 * Code 2 takes the dump's id size; any code not listed throws IllegalArgumentException.
	 */
	public static int sizeOfType(int type, HprofReader es) {
		switch (type) {
            case 2: return es.idSize();
            case 4: return 1;
            case 5: return 2;
            case 6: return 4;
            case 7: return 8;
            case 8: return 1;
            case 9: return 2;
            case 10: return 4;
            case 11: return 8;
            default:
                throw new IllegalArgumentException("Invalid type "+type);
		}
	}

    public static String readString(HprofReader reader,long[] position,int maxLength) {
        StringBuffer sb = new StringBuffer(20);
        // Stops at a zero or negative byte or at maxLength characters; position ends one past the
        // stopping byte.
        byte i = reader.readByteAt(position[0]++);
        while (i > 0 && sb.length() < maxLength) {
            sb.append((char)i);
            i = reader.readByteAt(position[0]++);
        }
        return sb.toString();
    }

    public static long roundUp(long value,long pageSize) {
        // roundUp(28, 8) is (3+1)*8 = 32; roundUp(32, 8) stays 32.
        return (value / pageSize + (value % pageSize > 0 ? 1 : 0))*pageSize;
    }
}
