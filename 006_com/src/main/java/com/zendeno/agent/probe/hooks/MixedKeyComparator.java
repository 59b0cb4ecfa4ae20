package com.zendeno.agent.probe.hooks;

import java.util.Comparator;

/**
 * Orders Strings before Integers; within one type it uses the natural order. Any other pairing,
 * including nulls or a String against an Integer, yields -1, so compare(a,b) and compare(b,a) can
 * both be -1.
 */
final class MixedKeyComparator implements Comparator {
    public int compare(Object thisObj, Object thatObj) {
        // For equal types, we can use the natural comparison methods.
        if (thisObj instanceof Integer && thatObj instanceof Integer) {
            return ((Integer) thisObj).compareTo((Integer) thatObj);
        } else if (thisObj instanceof String && thatObj instanceof String) {
            return ((String) thisObj).compareTo((String) thatObj);
        } else if (thisObj instanceof Integer && thatObj instanceof String) {
            // Integers are greater than Strings. In a sorted collection
            // Integers will appear after Strings.
            return 1;
        } else {
            // -1 for all other cases.
            return -1;
        }
    }
}
