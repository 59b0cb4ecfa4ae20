/*
 * Delegates sorting and searching of off-heap arrays to native code by passing buffer addresses.
 * sortIndices sorts long keys in descending order together with an index array over the full
 * length, sortRange sorts a sub-range of int keys together with a payload array, and search
 * binary-searches a whole int array. The Java side only checks lengths, dimensions and bounds, and
 * turns a false native result into a RuntimeException.
 */
package com.zendeno.core.array.memory;

import com.zendeno.core.util.NativeSupport;

class NativeSorter implements ArraySorts.SortBackend {
    static {
        NativeSupport.registerAgent(NativeSorter.class, 3);
    }

    private static native boolean sort(long indicesBytes, long valuesBytes,
            int start, int len);
    private static native boolean sortDesc(long bytes, long indicesBytes,
            int start, int len);
    private static native long binarySearch(long indicesBytes,
            long start, long end, int val);

    @Override
    public long search(IntArray a, int val) {
        // The searched range is the whole array, from 0 to its length.
        return binarySearch(a.getAddress(), 0, a.getLength(), val);
    }

    @Override
    public void sortIndices(LongStore values, IntArray indices) {
        // Both arrays are permuted together, so their lengths must match.
        if (values.getLength() != indices.getLength()) {
            throw new IllegalArgumentException("length different");
        }
        if ((values.getDimensions() != 1) ||
                (indices.getDimensions() != 1)) {
            throw new IllegalArgumentException("dimension not 1");
        }

        boolean succ = sortDesc(
                values.getAddress(),
                indices.getAddress(), 0, (int) values.getLength());
        if (! succ) {
            throw new RuntimeException("could not allocate native memory for sorting");
        }
    }

    @Override
    public void sortRange(IntArray values, IntArray indices, int start, int length) {
        if (values.getLength() != indices.getLength()) {
            throw new IllegalArgumentException("length different");
        }
        if ((values.getDimensions() != 1) ||
                (indices.getDimensions() != 1)) {
            throw new IllegalArgumentException("dimension not 1");
        }
        // start must be a valid element index, so an empty array, or start equal to the length, is
        // rejected even when length is 0.
        if (start < 0 || start > values.getLength() - 1) {
            throw new IllegalArgumentException("offset out of bounds");
        }
        // Example: for 10 elements, start 4 allows a length of at most 6.
        if (length < 0 || start+length > values.getLength()) {
            throw new IllegalArgumentException("length out of bounds");
        }
        // Keys go first and the payload second, in the same order as sortRange's own parameters.
        boolean succ = sort(
                values.getAddress(),
                indices.getAddress(), start, length);
        if (! succ) {
            throw new RuntimeException("could not allocate native memory for sorting");
        }
    }
}
