/*
 * Sorts a long key array ascending and moves a parallel byte array and a parallel long array in
 * step, so entry i of all three stays together. Ranges whose span hi - lo exceeds one million are
 * split by a three-way quicksort partition. Spans under 12 are insertion sorted, and every span in
 * between is radix sorted by bytes. After each partition, a lopsided split makes the next round
 * pick its pivot from the bounds instead of the median of three.
 */
package com.zendeno.core.buffers;

public class SampleSink {
    /**
     * Ranges with hi - lo below this, at most 12 elements, are insertion sorted.
     */
    private static final int INSERTION_THRESHOLD = 12;
    /**
     * Ranges with hi - lo above this are partitioned; spans from 12 up to this value go to the
     * radix sort.
     */
    private static final int PARTITION_THRESHOLD = 1000000;

    /**
     * aux and aux2 must be at least as long as keys; an empty keys array gives hi = -1, so nothing
     * runs.
     */
    public static void sort(long[] keys, byte[] aux, long[] aux2) {
        quickSort(keys, aux, aux2, 0, keys.length - 1);
    }

    /**
     * Sorts count entries starting at startIdx; a count of 0 or 1 returns without touching the
     * arrays.
     */
    public static void sortRange(long[] keys, byte[] aux, long[] aux2, int startIdx, int count) {
        quickSort(keys, aux, aux2, startIdx, startIdx + count - 1);
    }

    /**
     * Every element move in the quicksort and insertion-sort paths goes through here, so the three
     * arrays never drift apart.
     */
    private static void swap(long[] keys, byte[] aux, long[] aux2, int idxA, int idxB) {
        long tmpKey = keys[idxA];
        keys[idxA] = keys[idxB];
        keys[idxB] = tmpKey;

        byte tmpAux = aux[idxA];
        aux[idxA] = aux[idxB];
        aux[idxB] = tmpAux;

        long tmpAux2 = aux2[idxA];
        aux2[idxA] = aux2[idxB];
        aux2[idxB] = tmpAux2;
    }

    /**
     * Orders keys at lo, mid and hi so that mid holds their median. For keys 9, 1, 5 the first
     * swap gives 1, 9, 5, the second gives 1, 5, 9, and the third does nothing, so the pivot is 5.
     */
    private static int[] medianOfThreePartition(long[] keys, byte[] aux, long[] aux2, int lo, int hi) {
        int mid = lo + ((hi - lo) >> 1);

        if (keys[lo] > keys[mid]) {
            swap(keys, aux, aux2, lo, mid);
        }
        if (keys[mid] > keys[hi]) {
            swap(keys, aux, aux2, mid, hi);
        }
        if (keys[lo] > keys[mid]) {
            swap(keys, aux, aux2, lo, mid);
        }

        return partitionAroundPivot(keys, aux, aux2, lo, hi, mid);
    }

    /**
     * Three-way partition: [lo, i) ends up below the pivot, the equal block follows, and larger
     * keys come after it. The pivot is parked at hi during the scan. The returned pair holds the
     * first and last index of the equal block, pivot included.
     */
    private static int[] partitionAroundPivot(long[] keys, byte[] aux, long[] aux2, int lo, int hi, int pivotIdx) {
        long pivotValue = keys[pivotIdx];

        swap(keys, aux, aux2, pivotIdx, hi);

        int i = lo;
        int equalCount = 0;

        for (int j = lo; j < hi; j++) {
            if (keys[j] < pivotValue) {
                swap(keys, aux, aux2, i, j);
                // The first swap put an equal key at j. This swap moves that key to the far end of
                // the equal block, so the block slides right by one.
                if (equalCount > 0) {
                    swap(keys, aux, aux2, i + equalCount, j);
                }
                i++;
            } else if (keys[j] == pivotValue) {
                // Grows the equal block by one and sends the first larger key, if there is one, to
                // j.
                swap(keys, aux, aux2, i + equalCount, j);
                equalCount++;
            }
        }

        // Moves the parked pivot to just after the equal block, so the returned inclusive range
        // covers it.
        swap(keys, aux, aux2, i + equalCount, hi);

        return new int[]{i, i + equalCount};
    }

    /**
     * Deterministic, not random. lo and hi are non-negative and hi - lo exceeds one million here,
     * so the XOR is non-negative and the result lies in [lo, hi).
     */
    private static int randomPivot(int lo, int hi) {
        return lo + (((hi - lo) >> 2 ^ lo ^ hi) % (hi - lo));
    }

    /**
     * For a total of 2,000,000 with a larger side of 1,900,000: 100,000 + 50 is not above 200,000,
     * so the split counts as unbalanced.
     */
    private static boolean isBalanced(int leftCount, int rightCount, int total) {
        return ((total - Math.max(leftCount, rightCount)) + 50) > total / 10;
    }

    private static void quickSort(long[] keys, byte[] aux, long[] aux2, int lo, int hi) {
        boolean useMedian = true;

        // Recurses into the smaller side and loops on the larger one, which keeps recursion depth
        // logarithmic; a single-element range ends the loop.
        while (hi - lo >= 1) {
            if (hi - lo > PARTITION_THRESHOLD) {
                int[] pivotRange;
                if (useMedian) {
                    pivotRange = medianOfThreePartition(keys, aux, aux2, lo, hi);
                } else {
                    int pivotIdx = randomPivot(lo, hi);
                    pivotRange = partitionAroundPivot(keys, aux, aux2, lo, hi, pivotIdx);
                }

                int leftPartSize = pivotRange[0] - lo;
                int rightPartSize = hi - pivotRange[1];
                int totalRange = hi - lo;

                useMedian = isBalanced(leftPartSize, rightPartSize, totalRange);

                if (leftPartSize <= rightPartSize) {
                    quickSort(keys, aux, aux2, lo, pivotRange[0] - 1);
                    lo = pivotRange[1] + 1;
                } else {
                    quickSort(keys, aux, aux2, pivotRange[1] + 1, hi);
                    hi = pivotRange[0] - 1;
                }
            } else if (hi - lo < INSERTION_THRESHOLD) {
                for (int i = lo; i <= hi; i++) {
                    int j = i;
                    while (j > lo && keys[j - 1] > keys[j]) {
                        swap(keys, aux, aux2, j, j - 1);
                        j--;
                    }
                }
                return;
            } else {
                // Reached only for spans of 12 up to one million, so the range holds hi - lo + 1
                // entries.
                radixSort(keys, aux, aux2, lo, hi - lo + 1);
                return;
            }
        }
    }

    /**
     * LSD radix sort over the eight key bytes, least significant first. Passes alternate between
     * the caller's range and fresh temporary arrays. The count is even, so the last pass, digit 7,
     * writes back into keys at startIdx.
     */
    private static void radixSort(long[] keys, byte[] aux, long[] aux2, int startIdx, int length) {
        long[] tmpKeys = new long[length];
        byte[] tmpAux = new byte[length];
        long[] tmpAux2 = new long[length];

        radixPass(keys, tmpKeys, aux, tmpAux, aux2, tmpAux2, startIdx, 0, length, 0);
        radixPass(tmpKeys, keys, tmpAux, aux, tmpAux2, aux2, 0, startIdx, length, 1);

        radixPass(keys, tmpKeys, aux, tmpAux, aux2, tmpAux2, startIdx, 0, length, 2);
        radixPass(tmpKeys, keys, tmpAux, aux, tmpAux2, aux2, 0, startIdx, length, 3);

        radixPass(keys, tmpKeys, aux, tmpAux, aux2, tmpAux2, startIdx, 0, length, 4);
        radixPass(tmpKeys, keys, tmpAux, aux, tmpAux2, aux2, 0, startIdx, length, 5);

        radixPass(keys, tmpKeys, aux, tmpAux, aux2, tmpAux2, startIdx, 0, length, 6);
        radixPass(tmpKeys, keys, tmpAux, aux, tmpAux2, aux2, 0, startIdx, length, 7);
    }

    /**
     * One stable counting-sort pass on a single byte. Keeping entries in source order within a
     * bucket is what lets later passes preserve the order set by earlier ones.
     */
    private static void radixPass(long[] srcKeys, long[] dstKeys, byte[] srcAux, byte[] dstAux,
                                   long[] srcAux2, long[] dstAux2, int srcOffset, int dstOffset,
                                   int length, int digit) {
        int[] count = new int[256];
        int[] startPos = new int[256];

        // The arithmetic shift can smear sign bits into the high bits, but the 0xFF mask keeps
        // only the selected byte.
        final int shift = digit * 8;
        final int rangeEnd = srcOffset + length;

        for (int i = srcOffset; i < rangeEnd; i++) {
            count[(int) ((srcKeys[i] >> shift) & 0xFF)]++;
        }

        if (digit == 7) {
            // The top byte carries the sign, so buckets 128..255 (negative keys) come first.
            for (int i = 129; i < 256; i++) {
                startPos[i] = startPos[i - 1] + count[i - 1];
            }
            // startPos[128] stays 0, so bucket order is 128..255 and then 0..127. The top byte of
            // Long.MIN_VALUE is 128, of -1 is 255, and of 1 is 0, so they land in that order.
            startPos[0] = startPos[255] + count[255];

            for (int i = 1; i < 128; i++) {
                startPos[i] = startPos[i - 1] + count[i - 1];
            }
        } else {
            for (int i = 1; i < 256; i++) {
                startPos[i] = startPos[i - 1] + count[i - 1];
            }
        }

        for (int i = srcOffset; i < rangeEnd; i++) {
            int bucket = (int) ((srcKeys[i] >> shift) & 0xFF);
            dstAux[dstOffset + startPos[bucket]] = srcAux[i];
            dstAux2[dstOffset + startPos[bucket]] = srcAux2[i];
            // Incrementing after the write keeps entries in input order within each bucket.
            dstKeys[dstOffset + startPos[bucket]++] = srcKeys[i];
        }
    }
}
