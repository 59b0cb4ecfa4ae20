package app.diagram.route;

import java.util.BitSet;

/*
 * Extended BitSet with range operations and countable set bits.
 */

/**
 * Extended BitSet that adds range-based operations and bit counting.
 */
class RangeBitSet extends BitSet {
    public RangeBitSet() {
    }

    public RangeBitSet(int length) {
        super(length);
    }

    /**
     * Scans upward from idx to size() and returns -1 when no bit is set there.
     */
    public int nextSetBit(int idx) {
        for (int i = idx, n = size(); i < n; i++) {
            if (get(i))
                return i;
        }

        return -1;
    }

    public int cardinality() {
        int count = 0;

        for (int i = 0, n = size(); i < n; i++) {
            if (get(i))
                count++;
        }

        return count;
    }

    /**
     * Half-open range [startIdx, endIdx); nothing changes when startIdx >= endIdx.
     */
    public void clear(int startIdx, int endIdx) {
        for (int i = startIdx; i < endIdx; i++)
            clear(i);
    }

    public void set(int startIdx, int endIdx) {
        for (int i = startIdx; i < endIdx; i++)
            set(i);
    }
}
