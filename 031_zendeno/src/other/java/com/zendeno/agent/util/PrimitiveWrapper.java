package com.zendeno.agent.util;

/**
 * Utility class that wraps primitive values in their respective java wrapper objects (and returns objects as is -
 * just like autoboxing does).
 */
public class PrimitiveWrapper {
    /**
     * Canonical constants are returned, so equal inputs yield the same instance.
     */
    public static Boolean wrap(boolean z) {
        return z ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Each numeric and char overload allocates a fresh wrapper per call, so compare results with
     * equals, not ==.
     */
    public static Byte wrap(byte b) {
        return new Byte(b);
    }

    public static Short wrap(short v) {
        return new Short(v);
    }

    public static Integer wrap(int i) {
        return new Integer(i);
    }

    public static Long wrap(long l) {
        return new Long(l);
    }

    public static Character wrap(char v) {
        return new Character(v);
    }

    public static Float wrap(float f) {
        return new Float(f);
    }

    public static Double wrap(double d) {
        return new Double(d);
    }

    /**
     * References pass through unchanged, including null.
     */
    public static Object wrap(Object o) {
        return o;
    }
}
