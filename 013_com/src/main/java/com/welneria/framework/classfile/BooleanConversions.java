/*
 * Converts booleans to 1 or 0 and back; any nonzero int, not just 1, reads as true.
 */
package com.welneria.framework.classfile;

public class BooleanConversions {

	public static final int FALSE = 0;
	public static final int TRUE = 1;

	private BooleanConversions() {}

	
	public static int toInt( boolean b ) {
		return b ? TRUE : FALSE;
	}
	
	public static boolean toBoolean( int i ) {
		return i != 0;
	}

}
