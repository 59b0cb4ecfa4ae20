package com.zendeno.core.offheap;

/**
 * Picks one Sorter for the whole process when the class loads. The Java version is used only if
 * "zendeno.javaSort" is "true".
 */
public class ArraySorter {
    private static final Sorter impl;

    static {
        if (Boolean.getBoolean("zendeno.javaSort")) {
            impl = new JavaSorter();
        } else {
            impl = new NativeSorter();
        }
    }

    public static long search(IntNativeArray arr, int val) {
        return impl.search(arr, val);
    }

    public static void sort(LongArray a, IntNativeArray b) {
        impl.sort(a, b);
    }

    public static void sortPair(IntNativeArray keys, IntNativeArray values, int start, int end) {
        impl.sortPair(keys, values, start, end);
    }

    public interface Sorter {

        long search(IntNativeArray arr, int val);

        void sort(LongArray a, IntNativeArray b);

        void sortPair(IntNativeArray keys, IntNativeArray values, int start, int end);
    }
}
