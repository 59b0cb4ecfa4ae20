/*
 * Converts between boolean and int flags: true becomes ON (1), and any nonzero int reads as true.
 */
package com.welneria.framework.platform;

public class IntBool  {

    public static final int OFF = 0;
    public static final int ON = 1;

    public static int toInt(boolean bool) {
        return bool ? ON : OFF;
    }

    public static boolean toBoolean(int i) {
        return i != OFF;
    }

    private IntBool() {
    }

}
