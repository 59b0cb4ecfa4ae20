/*
 * Holds the accepted header magic strings and header length, plus helpers used by the record
 * readers: the byte width of a value for a type code, a bounded string read at an absolute offset,
 * and rounding up to a multiple.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.analysis.hprof.types.ObjectType;
import com.zendeno.core.analysis.io.HeapDataReader;

public class HprofUtil
{
    public static final String VERSION_1_0_1 = "JAVA PROFILE 1.0.1";
    public static final String VERSION_1_0_2 = "JAVA PROFILE 1.0.2";
    public static final String VERSION_1_0_3 = "JAVA PROFILE 1.0.3";
    public static final int HEADER_LENGTH = 30;

    /**
     * Object references take the reader's id size; the others have fixed widths, e.g. TAG_INT
     * gives 4 and TAG_LONG 8. Unknown codes throw IllegalArgumentException.
     */
    public static int idSize(int aType, HeapDataReader reader)
    {
        switch (aType)
        {
            case ObjectType.TAG_OBJECT:
                return reader.getIdSize();
            case ObjectType.TAG_BOOLEAN:
            case ObjectType.TAG_BYTE:
                return 1;
            case ObjectType.TAG_CHAR:
            case ObjectType.TAG_SHORT:
                return 2;
            case ObjectType.TAG_FLOAT:
            case ObjectType.TAG_INT:
                return 4;
            case ObjectType.TAG_DOUBLE:
            case ObjectType.TAG_LONG:
                return 8;
            default:
                throw new IllegalArgumentException("Invalid type " + aType);
        }
    }

    /**
     * aOffset is in and out: bytes are read at aOffset[0], which advances past each one, including
     * the stopping byte. Each byte becomes one char; a zero or negative byte (any value of 0x80 or
     * more) or reaching aLimit characters ends the string.
     */
    public static String readString(HeapDataReader aReader, long[] aOffset, int aLimit)
    {
        StringBuffer string = new StringBuffer(20);
        byte b = aReader.readByteAt(aOffset[0]++);
        while(b > 0 && string.length() < aLimit)
        {
            string.append((char) b);
            b = aReader.readByteAt(aOffset[0]++);
        }
        return string.toString();
    }

    /**
     * Rounds n up to a multiple of i: n=13, i=8 gives (1+1)*8=16, and n=16 stays 16. i must not be
     * 0.
     */
    public static long roundUp(long n, long i)
    {
        return (n / i +((n % i > 0) ? 1 : 0)) * i;
    }
}
