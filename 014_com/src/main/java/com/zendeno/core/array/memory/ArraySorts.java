/*
 * Forwards three operations to one static backend, so every call in the process reaches the same
 * implementation: searching an int array for a value, sorting an index array by a long store, and
 * sorting a range of an int array with a scratch array.
 */
package com.zendeno.core.array.memory;

/**
 * Entry point for searching and sorting; the backend is chosen once from the zendeno.javaSort
 * system property.
 */
public class ArraySorts {
    private static final SortBackend impl = Boolean.getBoolean("zendeno.javaSort")
            ? new IntroRadixSorter() : new NativeSorter();

    public static long search(IntArray array, int needle) {
        return impl.search(array, needle);
    }

    public static void sortIndices(LongStore array, IntArray indices) {
        impl.sortIndices(array, indices);
    }

    public static void sortRange(IntArray data, IntArray temp, int start, int end) {
        impl.sortRange(data, temp, start, end);
    }

    public interface SortBackend {
        long search(IntArray array, int needle);
        void sortIndices(LongStore array, IntArray indices);
        void sortRange(IntArray data, IntArray temp, int start, int end);
    }
}
