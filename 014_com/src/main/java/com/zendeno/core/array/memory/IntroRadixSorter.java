package com.zendeno.core.array.memory;

/**
 * High performance sorting algorithm with hybrid "introsort" + radix strategy:
 * <ul>
 *     <li>{@linkplain #sort(IntArray, IntArray) int32 to int32}</li>
 *     <li>{@linkplain #sortIndices(LongStore, IntArray) long64 to int32}</li>
 * </ul>
 * The int32 keys are sorted in ascending order, the long64 keys in descending order.
 */
class IntroRadixSorter implements ArraySorts.SortBackend {
    /**
     * the list length size when to switch to insertion sort
     */
    private static final int INSERTION_THRESHOLD = 12;

    /**
     * when more than 1M entries should be sorted, a partition pass
     * is used. Data is split in two parts to be sorted individually
     */
    private static final int LARGE_SIZE = 1000000;

    /**
     * sorts the given arrays according to the values in the keys array in ascending order. The values array
     * is rearranged in the same order.
     * @param keys int32 values used to sort the data.
     * @param values the values which get rearranged in the same order
     */
    public static void sort(IntArray keys, IntArray values) {
        // Keys and values must have the same length; an empty array gives hi = -1, so the loop in
        // sortIntro never runs.
        sortIntro(keys, values, 0, (int) keys.getLength() - 1);
    }

    @Override
    public void sortIndices(LongStore keys, IntArray indices) {
        // Passing null scratch stores makes each radix run allocate and free its own buffers.
        sortPairIntro(keys, indices, null, null, 0, (int) (keys.getLength() - 1));
    }

    /**
     * Caller-provided scratch stores are reused by every radix run, so they must hold at least the
     * longest range sorted, and their contents are overwritten.
     */
    public void sortPair(LongStore keys, IntArray indices, LongStore scratchKeys, IntArray scratchIndices) {
        sortPairIntro(keys, indices, scratchKeys, scratchIndices, 0, (int) (keys.getLength() - 1));
    }

    @Override
    public void sortRange(IntArray keys, IntArray values, int start, int length) {
        // Sorts the inclusive range [start, start + length - 1]; length 0 or 1 leaves the data
        // untouched.
        sortIntro(keys, values, start, start + length - 1);
    }

    private static void swapPair(IntArray keys, IntArray values, int i, int j) {
        int tmpKey = keys.getInt(i);
        keys.setInt(i, keys.getInt(j));
        keys.setInt(j, tmpKey);

        int tmpValue = values.getInt(i);
        values.setInt(i, values.getInt(j));
        values.setInt(j, tmpValue);
    }

    private static void swapLong(LongStore keys, IntArray indices, int i, int j) {
        long tmpKey = keys.get(i);
        keys.set(i, keys.get(j));
        keys.set(j, tmpKey);

        int tmpIndex = indices.getInt(i);
        indices.setInt(i, indices.getInt(j));
        indices.setInt(j, tmpIndex);
    }

    /**
     * returns {@code { lt, gt }}, with {@code lt} being the first index equal to pivot,
     * and {@code gt} being the last index equal to pivot.
     */
    private static int[] partitionMedian(IntArray keys, IntArray values, int start, int end) {
        // median-of-three on [start,mid,end]
        int mid = start + ((end - start) >> 1);
        if (keys.getInt(start) > keys.getInt(mid)) {
            swapPair(keys, values, start, mid);
        }
        if (keys.getInt(mid) > keys.getInt(end)) {
            swapPair(keys, values, mid, end);
        }
        if (keys.getInt(start) > keys.getInt(mid)) {
            swapPair(keys, values, start, mid);
        }
        return partitionThreeWay(keys, values, start, end, mid);
    }

    /**
     * returns {@code { lt, gt }}, with {@code lt} being the first index equal to pivot,
     * and {@code gt} being the last index equal to pivot.
     */
    private static int[] partitionThreeWay(IntArray keys, IntArray values, int start, int end, int pivotIndex) {
        int pivot = keys.getInt(pivotIndex);
        // move pivot to end
        swapPair(keys, values, pivotIndex, end);
        int lt = start;
        int eq = 0;
        // The range is kept as [start,lt) less than the pivot, [lt,lt+eq) equal, then unscanned
        // items; the pivot itself waits at end.
        for (int j=start; j<end; j++) {
            if (keys.getInt(j) < pivot) {
                swapPair(keys, values, lt, j);
                // After the first swap an equal element sits at j, so it is moved back to the end
                // of the equal block to keep the block contiguous.
                if (eq > 0) {
                    // make room for = values
                    swapPair(keys, values, lt + eq, j);
                }
                lt++;
            }
            else if (keys.getInt(j) == pivot) {
                swapPair(keys, values, lt + eq, j);
                eq++;
            }
        }
        // put pivot to end of block
        swapPair(keys, values, lt + eq, end);
        // Example: keys 3,1,3,2 with pivot 3 end as 1,2,3,3, returning {2,3}.
        return new int[]{ lt, lt+eq };
    }

    /**
     * returns {@code { lt, gt }}, with {@code lt} being the first index equal to pivot,
     * and {@code gt} being the last index equal to pivot.
     */
    private static int[] partitionMedianLong(LongStore keys, IntArray indices, int start, int end) {
        // median-of-three on [start,mid,end]
        int mid = start + ((end - start) >> 1);
        if (keys.get(start) < keys.get(mid)) {
            swapLong(keys, indices, start, mid);
        }
        if (keys.get(mid) < keys.get(end)) {
            swapLong(keys, indices, mid, end);
        }
        if (keys.get(start) < keys.get(mid)) {
            swapLong(keys, indices, start, mid);
        }
        return partitionThreeWayLong(keys, indices, start, end, mid);
    }

    /**
     * returns {@code { lt, gt }}, with {@code lt} being the first index equal to pivot,
     * and {@code gt} being the last index equal to pivot.
     */
    private static int[] partitionThreeWayLong(LongStore keys, IntArray indices, int start, int end, int pivotIndex) {
        long pivot = keys.get(pivotIndex);
        // move pivot to end
        swapLong(keys, indices, pivotIndex, end);
        int lt = start;
        int eq = 0;
        for (int j=start; j<end; j++) {
            // Same scheme as partitionThreeWay with the comparison reversed, so larger keys go
            // first for descending order.
            if (keys.get(j) > pivot) {
                swapLong(keys, indices, lt, j);
                if (eq > 0) {
                    // make room for = values
                    swapLong(keys, indices, lt + eq, j);
                }
                lt++;
            }
            else if (keys.get(j) == pivot) {
                swapLong(keys, indices, lt + eq, j);
                eq++;
            }
        }
        // put pivot to end of block
        swapLong(keys, indices, lt + eq, end);
        return new int[]{ lt, lt+eq };
    }

    private static int pivotIndex(int start, int end) {
        // Fallback pivot for unbalanced splits, spread by mixing the bounds so repeated bad splits
        // do not pick the same spot; for start 0, end 100 it gives 0 + (25 ^ 0 ^ 100) % 100 = 25.
        // Callers only use it when end - start exceeds LARGE_SIZE, so the modulus is never zero.
        return start + (((end - start) >> 2) ^ start ^ end) % (end-start);
    }

    /**
     * returns {@code true} when the split is balanced enough to keep using median-of-three pivots.
     * {@code left}, {@code right} and {@code total} are in the same range as the data sizes.
     */
    private static boolean isBalanced(int left, int right, int total) {
        // fewer than 1/10th elements on one side => unbalanced
        return total - Math.max(left, right) + 50 > total / 10;
    }

    private static void sortIntro(IntArray keys, IntArray values, int lo, int hi) {
        boolean balanced = true;
        while (hi-lo >= 1) {
            // Only ranges above LARGE_SIZE are partitioned; each recursion takes the smaller side
            // and the loop keeps the larger, so stack depth stays logarithmic.
            if (hi - lo > LARGE_SIZE) {
                int[] range = balanced
                        ? partitionMedian(keys, values, lo, hi)
                        : partitionThreeWay(keys, values, lo, hi, pivotIndex(lo, hi));
                int l = range[0] - lo;
                int h = hi - range[1];
                // After a lopsided split the next partition uses the spread pivot instead of
                // median-of-three.
                balanced = isBalanced(l, h, hi-lo);
                if (l <= h) {
                    sortIntro(keys, values, lo, range[0]-1);
                    lo = range[1]+1;
                }
                else {
                    sortIntro(keys, values, range[1]+1, hi);
                    hi = range[0]-1;
                }
            }
            else if (hi-lo < INSERTION_THRESHOLD) {
                for (int i=lo; i<=hi; i++) {
                    for (int j=i; j>lo && keys.getInt(j-1) > keys.getInt(j); j--) {
                        swapPair(keys, values, j, j-1);
                    }
                }
                return;
            }
            else {
                // Mid-sized ranges are radix sorted in one go, which finishes this range.
                radixSort(keys, values, lo, hi-lo+1);
                break;
            }
        }
    }

    private static void sortPairIntro(LongStore keys, IntArray indices, LongStore scratchKeys, IntArray scratchIndices, int lo, int hi) {
        boolean balanced = true;
        while (hi-lo >= 1) {
            if (hi - lo > LARGE_SIZE) {
                int[] range = balanced
                        ? partitionMedianLong(keys, indices, lo, hi)
                        : partitionThreeWayLong(keys, indices, lo, hi, pivotIndex(lo, hi));
                int l = range[0] - lo;
                int h = hi - range[1];
                balanced = isBalanced(l, h, hi-lo);
                if (l <= h) {
                    sortPairIntro(keys, indices, scratchKeys, scratchIndices, lo, range[0]-1);
                    lo = range[1]+1;
                }
                else {
                    sortPairIntro(keys, indices, scratchKeys, scratchIndices, range[1]+1, hi);
                    hi = range[0]-1;
                }
            }
            else if (hi-lo < INSERTION_THRESHOLD) {
                for (int i=lo; i<=hi; i++) {
                    for (int j=i; j>lo && keys.get(j-1) < keys.get(j); j--) {
                        swapLong(keys, indices, j, j-1);
                    }
                }
                return;
            }
            else {
                radixSortPair(keys, indices, scratchKeys, scratchIndices, lo, hi-lo+1);
                break;
            }
        }
    }

    private static void radixSort(IntArray keys, IntArray values, int start, int length) {
        // Four byte passes alternate between the data and temporaries, so after the even count the
        // result lands back in keys and values at start.
        try (IntArray tmpKeys = new IntArray(length); IntArray tmpValues = new IntArray(length)) {
            radixPass(keys, tmpKeys, values, tmpValues, start, 0, length, 0);
            radixPass(tmpKeys, keys, tmpValues, values, 0, start, length, 1);
            radixPass(keys, tmpKeys, values, tmpValues, start, 0, length, 2);
            radixPass(tmpKeys, keys, tmpValues, values, 0, start, length, 3);
        }
    }

    /**
     * Eight byte passes for 64-bit keys; the even count leaves the result in the original stores.
     * Only buffers allocated here are closed, and the nested finally closes the indices even if
     * closing the keys throws.
     */
    private static void radixSortPair(LongStore keys, IntArray indices, LongStore scratchKeys, IntArray scratchIndices, int start, int length) {
        LongStore ownedKeys = null;
        IntArray ownedIndices = null;
        try {
            if (scratchKeys == null) {
                scratchKeys = ownedKeys = new LongStore(length);
            }
            if (scratchIndices == null) {
                scratchIndices = ownedIndices = new IntArray(length);
            }
            radixPassLong(keys, scratchKeys, indices, scratchIndices, start, 0, length, 0);
            radixPassLong(scratchKeys, keys, scratchIndices, indices, 0, start, length, 1);
            radixPassLong(keys, scratchKeys, indices, scratchIndices, start, 0, length, 2);
            radixPassLong(scratchKeys, keys, scratchIndices, indices, 0, start, length, 3);
            radixPassLong(keys, scratchKeys, indices, scratchIndices, start, 0, length, 4);
            radixPassLong(scratchKeys, keys, scratchIndices, indices, 0, start, length, 5);
            radixPassLong(keys, scratchKeys, indices, scratchIndices, start, 0, length, 6);
            radixPassLong(scratchKeys, keys, scratchIndices, indices, 0, start, length, 7);
        }
        finally {
            try {
                if (ownedKeys != null) {
                    ownedKeys.close();
                }
            }
            finally {
                if (ownedIndices != null) {
                    ownedIndices.close();
                }
            }
        }
    }

    private static void radixPass(IntArray src, IntArray dst, IntArray srcPayload, IntArray dstPayload,
                                  int start, int dstOffset, int length, int pass) {
        int[] counts = new int[0x100];
        int[] offsets = new int[0x100];
        int shift = 8 * pass;
        int end = start + length;
        for (int i=start; i<end; i++) {
            // The shift is arithmetic, but masking with 0xFF keeps only the selected byte, so the
            // sign does not leak into the bucket.
            counts[(src.getInt(i) >> shift) & 0xFF]++;
        }
        if (pass == 3) {
            // the top byte carries the sign: negative values (0x80..0xFF) come first
            for (int i = 0x81; i<0x100; i++) {
                offsets[i] = offsets[i-1] + counts[i-1];
            }
            // Buckets 0x80..0xFF take the first slots and bucket 0 follows them, so negative keys
            // sort before positive ones.
            offsets[0] = offsets[0xFF] + counts[0xFF];
            for (int i = 1; i<0x80; i++) {
                offsets[i] = offsets[i-1] + counts[i-1];
            }
        }
        else {
            for (int i = 1; i<0x100; i++) {
                offsets[i] = offsets[i-1] + counts[i-1];
            }
        }
        for (int i=start; i<end; i++) {
            int j = (src.getInt(i) >> shift) & 0xFF;
            // The payload is written before the offset is incremented so both land in the same
            // slot; the scatter keeps input order within a bucket, which earlier passes rely on.
            dstPayload.setInt(dstOffset + offsets[j], srcPayload.getInt(i));
            dst.setInt(dstOffset + offsets[j]++, src.getInt(i));
        }
    }

    private static void radixPassLong(LongStore srcKeys, LongStore dstKeys, IntArray srcIndices, IntArray dstIndices,
                                  int start, int dstOffset, int length, int pass) {
        int[] counts = new int[0x100];
        int[] offsets = new int[0x100];
        int shift = 8 * pass;
        int end = start + length;
        for (int i=start; i<end; i++) {
            int idx = (int) ((srcKeys.get(i) >> shift) & 0xFF);
            counts[idx]++;
        }
        // Offsets are built from 0xFF downward so larger bytes get earlier slots, giving
        // descending order.
        if (pass == 7) {
            // descending order with sign byte: positive values (0x7F..0x00) first, then negative ones
            for (int i = 0x7E; i>=0; i--) {
                offsets[i] = offsets[i+1] + counts[i+1];
            }
            // Bucket 0xFF follows bucket 0, putting negative keys after all non-negative ones.
            offsets[0xFF] = offsets[0] + counts[0];
            for (int i = 0xFE; i>=0x80; i--) {
                offsets[i] = offsets[i+1] + counts[i+1];
            }
        } else {
            for (int i = 0xFE; i>=0; i--) {
                offsets[i] = offsets[i+1] + counts[i+1];
            }
        }

        for (int i=start; i<end; i++) {
            int j = (int) ((srcKeys.get(i) >> shift) & 0xFF);
            dstIndices.setInt(dstOffset + offsets[j], srcIndices.getInt(i));
            dstKeys.set(dstOffset + offsets[j]++, srcKeys.get(i));
        }
    }

    @Override
    public long search(IntArray keys, int key) {
        return searchRange(keys, 0, keys.getLength(), key);
    }

    /**
     * Works on an ascending range [from, to); on a miss it returns -(insertion point + 1), so
     * not-found results are always negative.
     */
    public long searchRange(IntArray keys, long from, long to, int key) {
        long lo = from;
        long hi = to - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows.
            long mid = (lo + hi) >>> 1;
            int midVal = keys.getInt(mid);

            if (midVal < key) {
                lo = mid + 1;
            } else if (midVal > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -(lo + 1);
    }
}
