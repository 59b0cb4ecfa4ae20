/*
 * Orders payload entries by description text and then by numeric type. This gives the key order of
 * CallNode's payload map, where entries equal on both count as the same payload.
 */
package com.zendeno.core.model;

import java.util.Comparator;

class PayloadComparator implements Comparator {
    final CallNode owner;

    PayloadComparator(CallNode owner) {
        this.owner = owner;
    }

    public int comparePayloads(PayloadEntry entry1, PayloadEntry entry2) {
        int result = entry1.getDescription().compareTo(entry2.getDescription());
        if (result != 0)
            return result;
        // Ties on description fall back to the type difference; for example, types 2 and 5 give
        // -3.
        return entry1.getType() - entry2.getType();
    }

    public int compare(Object o1, Object o2) {
        return comparePayloads((PayloadEntry) o1, (PayloadEntry) o2);
    }
}
