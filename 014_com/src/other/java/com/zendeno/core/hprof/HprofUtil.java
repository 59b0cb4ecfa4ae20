/*
 * Header constants and small helpers: the accepted version strings, the minimum file length, value
 * sizes per basic type, a zero-terminated string reader and rounding up to a multiple.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.heapfile.DataReader;

public class HprofUtil
{
	public static final String VERSION_1_0_1 = "JAVA PROFILE 1.0.1";
	public static final String VERSION_1_0_2 = "JAVA PROFILE 1.0.2";
	public static final String VERSION_1_0_3 = "JAVA PROFILE 1.0.3";
	public static final int HEADER_LENGTH = 30;

	/**
	 * Size in bytes of a value of the given basic type.
	 */
	public static int typeSize(int type, DataReader f)
	{
		switch (type)
		{
			case 2:
				return f.getPointerSize();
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
	
	public static String readString(DataReader f, long[] offset, int len)
	{
		StringBuilder sb = new StringBuilder(20);
		
		byte b = f.byteAt(offset[0]++);
		// Stops at the first byte that is zero or negative, or at len characters. The offset is a
		// one-element array so the caller sees it moved one past the terminating byte.
		while (b > 0 && sb.length() < len)
	    {
			sb.append((char)b);
			b = f.byteAt(offset[0]++);
	    }

		return sb.toString();
	}

	public static long alignUp(long n, long align)
	{
		// Rounds n up to a multiple of align: alignUp(13, 8) is (1 + 1) * 8 = 16, and alignUp(16,
		// 8) stays 16.
		return (n / align + (n % align > 0 ? 1 : 0)) * align;
	}
}
