/*
 * Helpers for HPROF parsing: the byte size of each basic value type, validation of the file header
 * (which also sets the reader's word size), and rounding up to an alignment.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.fileaccess.FileAccess;
import com.zendeno.core.hprof.type.HprofObjectTypes;

import java.io.IOException;

public class HprofUtils
{
    private static final String HEADER_101 = "JAVA PROFILE 1.0.1";
    private static final String HEADER_102 = "JAVA PROFILE 1.0.2";

    private static final int MIN_HEADER_LENGTH = 30;

    /**
     * Object values are one id wide, so their size comes from the word size that skipHeader set.
     * Any other unlisted code throws IllegalArgumentException.
     */
    public static int typeSize(int type, FileAccess f)
    {
        switch (type)
        {
        case HprofObjectTypes.TYPE_INT:
        case HprofObjectTypes.TYPE_FLOAT:
            return 4;
        case HprofObjectTypes.TYPE_BYTE:
        case HprofObjectTypes.TYPE_BOOLEAN:
            return 1;
        case HprofObjectTypes.TYPE_LONG:
        case HprofObjectTypes.TYPE_DOUBLE:
            return 8;
        case HprofObjectTypes.TYPE_OBJECT:
            return f.getWordSize();
        case HprofObjectTypes.TYPE_CHAR:
        case HprofObjectTypes.TYPE_SHORT:
            return 2;
        }
        throw new IllegalArgumentException("Invalid type " + type);

    }

    /**
     * Reads a zero-terminated format name of at most 30 characters starting at offset 0 and
     * accepts only the two known names. It then reads the 4-byte id size and skips the 8-byte
     * time, returning the offset of the first record.
     */
    public static long skipHeader(FileAccess f) throws IOException
    {
        if (f.getFile().length() < (long) MIN_HEADER_LENGTH)
            throw new IOException("file to short");

        long[] pos = new long[1];
        String header = readString(f, pos, MIN_HEADER_LENGTH);

        if (!HEADER_101.equals(header) && !HEADER_102.equals(header))
            throw new IOException("Invalid format");

        // pos now points just past the name's terminating byte, where the id size is stored.
        int wordSize = f.intAt(pos[0]);
        pos[0] += 4;

        // skip time
        pos[0] += 8;

        f.setWordSize(wordSize);

        return pos[0];
    }

    /**
     * Reads bytes from pos until it hits a zero or negative byte or reaches maxLen characters,
     * advancing pos past the stopping byte. Each byte becomes one char.
     */
    private static String readString(FileAccess f, long[] pos, int maxLen)
    {
        StringBuffer b = new StringBuffer(20);
        byte bute = f.byteAt(pos[0]++);

        while (bute > 0 && b.length() < maxLen)
        {
            b.append((char) bute);
            bute = f.byteAt(pos[0]++);
        }
        return b.toString();
    }

    /**
     * Rounds num up to a multiple of align, e.g. roundUpTo(20, 8) = 24 and roundUpTo(24, 8) = 24.
     */
    public static long roundUpTo(long num, long align)
    {
        return (num / align + (num % align > 0 ? 1 : 0)) * align;
    }

}
