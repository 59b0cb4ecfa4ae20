package com.zendeno.core.util.collections.exceptions;

/**
 * Throws the argument and index exceptions of the collection classes.
 */
public class Checks {

    public static void requireNonNegative(String name, String value) {
        throw new IllegalArgumentException(name + " must be non-negative: " + value);
    }

    public static void checkIndex(int index, int low, int high) {
        throw new IndexOutOfBoundsException("index " + index + " not in " + low + ".." + high);
    }
}
