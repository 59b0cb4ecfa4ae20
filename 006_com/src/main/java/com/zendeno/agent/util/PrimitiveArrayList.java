/*
 * Wraps a primitive array as a read-only List, boxing each element in get. The array is held by
 * reference, so later writes to it show through, and the mutators inherited from AbstractList
 * throw UnsupportedOperationException.
 */
package com.zendeno.agent.util;

import java.util.AbstractList;

public class PrimitiveArrayList extends AbstractList {

	private int length;
	/**
	 * Each element type gets its own code from 4 through 11; the code stays 0 when the constructor
	 * receives no primitive array.
	 */
	private int typeCode;
	private boolean booleanArray[];
	private char charArray[];
	private float floatArray[];
	private double doubleArray[];
	private byte byteArray[];
	private short shortArray[];
	private int intArray[];
	private long longArray[];

	/**
	 * Null, object arrays and non-arrays match no branch, which leaves an empty list of length 0.
	 */
	public PrimitiveArrayList(Object obj) {
		if (obj instanceof boolean[]) {
			booleanArray = (boolean[]) obj;
			typeCode = 4;
			length = booleanArray.length;
		} else if (obj instanceof char[]) {
			charArray = (char[]) obj;
			typeCode = 5;
			length = charArray.length;
		} else if (obj instanceof float[]) {
			floatArray = (float[]) obj;
			typeCode = 6;
			length = floatArray.length;
		} else if (obj instanceof double[]) {
			doubleArray = (double[]) obj;
			typeCode = 7;
			length = doubleArray.length;
		} else if (obj instanceof byte[]) {
			byteArray = (byte[]) obj;
			typeCode = 8;
			length = byteArray.length;
		} else if (obj instanceof short[]) {
			shortArray = (short[]) obj;
			typeCode = 9;
			length = shortArray.length;
		} else if (obj instanceof int[]) {
			intArray = (int[]) obj;
			typeCode = 10;
			length = intArray.length;
		} else if (obj instanceof long[]) {
			longArray = (long[]) obj;
			typeCode = 11;
			length = longArray.length;
		}
	}

	public int getTypeCode() {
		return typeCode;
	}
	
	/**
	 * The underlying array checks the index, so an out-of-range i throws
	 * ArrayIndexOutOfBoundsException; the final null is reached only when typeCode is 0.
	 */
	public Object get(int i) {
		switch (typeCode) {
		case 4:
			return Boolean.valueOf(booleanArray[i]);

		case 5:
			return Character.valueOf(charArray[i]);

		case 6:
			return Float.valueOf(floatArray[i]);

		case 7:
			return Double.valueOf(doubleArray[i]);

		case 8:
			return Byte.valueOf(byteArray[i]);

		case 9:
			return Short.valueOf(shortArray[i]);

		case 10:
			return Integer.valueOf(intArray[i]);

		case 11:
			return Long.valueOf(longArray[i]);
		}
		return null;
	}

	public int size() {
		return length;
	}
}
