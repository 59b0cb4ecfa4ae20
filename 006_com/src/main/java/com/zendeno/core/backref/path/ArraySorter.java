/*
 * Sorts a key array together with a parallel int payload, applying every swap and move to both so
 * each payload value stays with its key. The int routines place smaller keys first, and the long
 * routines place larger keys first. Ranges of more than 5000000 elements are split by a three-way
 * partition around a median-of-three pivot and sorted recursively. Smaller ranges use an LSD radix
 * sort with four 8-bit passes, and long ranges of at most 12 elements use insertion sort.
 */
package com.zendeno.core.backref.path;

public class ArraySorter {

    public static void sort(int[] key, int[] payload) {
        sortIntRange(key, payload, 0, key.length - 1);
    }

    /**
     * Radix buffers are allocated per call when a radix pass is needed.
     */
    public static void sort(long[] key, int[] payload) {
        sortLongRange(key, payload, null, null, 0, key.length - 1);
    }

    /**
     * Both buffers must hold at least as many elements as the range being radix-sorted, which is
     * never more than key.length; they are written from index 0.
     */
    public static void sort(long[] key, int[] payload, long[] keyBuffer, int[] payloadBuffer) {
        sortLongRange(key, payload, keyBuffer, payloadBuffer, 0, key.length - 1);
    }

    /**
     * Sorts len elements from start; a len of 0 or 1 leaves the arrays unchanged.
     */
    public static void sortRange(int[] key, int[] payload, int start, int len) {
        sortIntRange(key, payload, start, start + len - 1);
    }

    private static void swapInt(int[] key, int[] payload, int i, int j) {
        int k = key[i];
        key[i] = key[j];
        key[j] = k;
        int p = payload[i];
        payload[i] = payload[j];
        payload[j] = p;
    }

    private static void swapLong(long[] key, int[] payload, int i, int j) {
        long k = key[i];
        key[i] = key[j];
        key[j] = k;
        int p = payload[i];
        payload[i] = payload[j];
        payload[j] = p;
    }

    /**
     * Returns the index of the median of the three keys; for keys 5, 2 and 9 at a, b and c it
     * returns a.
     */
    private static int medianOfThreeInt(int[] k, int a, int b, int c) {
        int x, y, z;
        x = k[a];
        y = k[b];
        z = k[c];
        if (x < y) {
            if (y <= z) {
                return b;
            } else if (x < z) {
                return c;
            } else {
                return a;
            }
        } else {
            if (x <= z) {
                return a;
            } else if (y < z) {
                return c;
            } else {
                return b;
            }
        }
    }

    private static int medianOfThreeLong(long[] k, int a, int b, int c) {
        long x, y, z;
        x = k[a];
        y = k[b];
        z = k[c];
        if (x < y) {
            if (y <= z) {
                return b;
            } else if (x < z) {
                return c;
            } else {
                return a;
            }
        } else {
            if (x <= z) {
                return a;
            } else if (y < z) {
                return c;
            } else {
                return b;
            }
        }
    }

    // 3-way partitioning: returns an array [i, j] of partition split points
    private static int[] partitionInt(int[] k, int[] p, int start, int end) {
        // Trace for keys [3,1,3,5,2]: the pivot is 3. Smaller keys gather right after start, and
        // equal keys sit in the c slots after them. A smaller key found after equal ones is
        // swapped in, and the displaced equal key moves to the end of the equal block. The array
        // ends as [2,1,3,3,5], and [2,3] is returned, the bounds of the keys equal to the pivot.
        int med = medianOfThreeInt(k, start, end, start + ((end - start) >> 1));
        int average = k[med];
        swapInt(k, p, start, med);
        int i = start;
        int c = 0;
        for (int j = start + 1; j <= end; j++) {
            if (k[j] < average) {
                i++;
                swapInt(k, p, i, j);
                if (c > 0) {
                    swapInt(k, p, i + c, j);
                }
            } else if (k[j] == average) {
                c++;
                swapInt(k, p, i + c, j);
            }
        }
        swapInt(k, p, start, i);
        return new int[]{i, i + c};
    }

    // 3-way partitioning: returns an array [i, j] of partition split points
    private static int[] partitionLong(long[] k, int[] p, int start, int end) {
        // Same scheme with the comparison reversed: keys greater than the pivot go first.
        int med = medianOfThreeLong(k, start, end, start + ((end - start) >> 1));
        long average = k[med];
        swapLong(k, p, start, med);
        int i = start;
        int c = 0;
        for (int j = start + 1; j <= end; j++) {
            if (k[j] > average) {
                i++;
                swapLong(k, p, i, j);
                if (c > 0) {
                    swapLong(k, p, i + c, j);
                }
            } else if (k[j] == average) {
                c++;
                swapLong(k, p, i + c, j);
            }
        }
        swapLong(k, p, start, i);
        return new int[]{i, i + c};
    }

    private static void sortIntRange(int[] key, int[] payload, int i, int j) {
        // Ranges of zero or one element need no work, including an empty array where j is -1.
        if ((j - i) < 1) {
            return;
        }
        if (j - i < RADIX_SORT_THRESHOLD) {
            radixSortInt(key, payload, i, j - i + 1);
        } else {
            int[] sp = partitionInt(key, payload, i, j);
            // The recursion skips the equal block from sp[0] to sp[1], which is already in its
            // final place.
            if (i < sp[0] - 1) {
                sortIntRange(key, payload, i, sp[0] - 1);
            }
            if (j > sp[1] + 1) {
                sortIntRange(key, payload, sp[1] + 1, j);
            }
        }
    }

    private static void sortLongRange(long[] key, int[] payload, long[] keyCopy, int[] payloadCopy, int i, int j) {
        if ((j - i) < 1) {
            return;
        }
        if (j - i < RADIX_SORT_THRESHOLD) {
            if (j - i < SMALL_ARRAY_THRESHOLD) {
                // Insertion sort that moves a key left while its left neighbour is smaller, so the
                // range ends largest first.
                for (int a = i; a <= j; a++) {
                    for (int b = a; b > i && key[b - 1] < key[b]; b--) {
                        swapLong(key, payload, b, b - 1);
                    }
                }
            } else {
                radixSortLong(key, payload, keyCopy, payloadCopy, i, j - i + 1);
            }
        } else {
            int[] sp = partitionLong(key, payload, i, j);
            if (i < sp[0] - 1) {
                sortLongRange(key, payload, keyCopy, payloadCopy, i, sp[0] - 1);
            }
            if (j > sp[1] + 1) {
                sortLongRange(key, payload, keyCopy, payloadCopy, sp[1] + 1, j);
            }
        }
    }

    private static final int RADIX_SORT_THRESHOLD = 5000000;
    private static final int RADIX_SIZE = 8;
    private static final int RADIX_MASK = (1 << RADIX_SIZE) - 1;
    private static final int SMALL_ARRAY_THRESHOLD = 12;

    /**
     * The four passes alternate from the range to the copy and back, so after an even number of
     * passes the result is again in the original range. The copies are fresh arrays of count
     * elements.
     */
    private static void radixSortInt(int[] array, int[] items, int offset, int count) {
        int[] arrayCopy = new int[count];
        int[] itemsCopy = new int[count];

        // Do the sort on LSB to MSB
        radixPassInt(array, arrayCopy, items, itemsCopy, offset, 0, count, 0);
        radixPassInt(arrayCopy, array, itemsCopy, items, 0, offset, count, 1);
        radixPassInt(array, arrayCopy, items, itemsCopy, offset, 0, count, 2);
        radixPassInt(arrayCopy, array, itemsCopy, items, 0, offset, count, 3);
    }

    /**
     * Same alternation as the int version; the four passes read bits 0 to 31 of each key.
     */
    private static void radixSortLong(long[] array, int[] items, long[] arrayCopy, int[] itemsCopy, int offset, int count) {
        if (arrayCopy == null) {
            arrayCopy = new long[count];
        }
        if (itemsCopy == null) {
            itemsCopy = new int[count];
        }

        // Do the sort on LSB to MSB
        radixPassLong(array, arrayCopy, items, itemsCopy, offset, 0, count, 0);
        radixPassLong(arrayCopy, array, itemsCopy, items, 0, offset, count, 1);
        radixPassLong(array, arrayCopy, items, itemsCopy, offset, 0, count, 2);
        radixPassLong(arrayCopy, array, itemsCopy, items, 0, offset, count, 3);
    }

    /**
     * One stable counting pass on the digit at bits shift to shift+7; stability keeps the order
     * set by earlier passes for keys that share this digit. Example: counts of 2 for digit 0 and 3
     * for digit 1 give offsets 0, 2 and 5 for digits 0, 1 and 2.
     */
    private static void radixPassInt(int[] sa, int[] da, int[] sitems, int[] ditems, int soffset, int doffset, int count, int pass) {
        int[] counts = new int[1 << RADIX_SIZE];
        int[] offsets = new int[1 << RADIX_SIZE];
        int shift = RADIX_SIZE * pass;

        // First pass calculates and sums the histogram
        // Mask off each byte of the sort bytes starting at each LSB
        // Add to its respective place in the histogram
        int i = soffset;
        int last = i + count;
        for (; i < last; i++) {
            counts[(sa[i] >> shift) & RADIX_MASK] += 1;
        }

        // Second pass calculates the offset of each item in da
        for (i = 1; i < 1 << RADIX_SIZE; i++) {
            offsets[i] = offsets[i - 1] + counts[i - 1];
        }

        // Third pass distributes the items with the calculated offsets
        i = soffset;
        for (; i < last; i++) {
            int k = (sa[i] >> shift) & RADIX_MASK;
            ditems[doffset + offsets[k]] = sitems[i];
            da[doffset + offsets[k]++] = sa[i];
        }
    }

    private static void radixPassLong(long[] sa, long[] da, int[] sitems, int[] ditems, int soffset, int doffset, int count,
                                      int pass) {
        int[] counts = new int[1 << RADIX_SIZE];
        int[] offsets = new int[1 << RADIX_SIZE];
        int shift = RADIX_SIZE * pass;

        // First pass calculates and sums the histogram
        // Mask off each byte of the sort bytes starting at each LSB
        // Add to its respective place in the histogram
        int i = soffset;
        int last = i + count;
        for (; i < last; i++) {
            counts[(int) ((sa[i] >> shift) & RADIX_MASK)] += 1;
        }

        // Second pass calculates the offset of each item in da
        for (i = (1 << RADIX_SIZE) - 2; i >= 0; i--) {
            // Offsets run from the top bucket down, so higher digits are placed first: counts of 2
            // for digit 255 and 1 for digit 254 give offsets 0, 2 and 3 for digits 255, 254 and
            // 253.
            offsets[i] = offsets[i + 1] + counts[i + 1];
        }

        // Third pass distributes the items with the calculated offsets
        i = soffset;
        for (; i < last; i++) {
            int k = (int) ((sa[i] >> shift) & RADIX_MASK);
            ditems[doffset + offsets[k]] = sitems[i];
            da[doffset + offsets[k]++] = sa[i];
        }
    }
}
