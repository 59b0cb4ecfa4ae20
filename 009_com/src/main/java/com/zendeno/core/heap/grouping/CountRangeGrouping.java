/*
 * Sorts counts into ranges that start at 1, 2 or 5 times a power of ten, and labels each range by
 * its first and last value. The ranges read 0, 1, 2-4, 5-9, 10-19, 20-49, 50-99 and so on.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.heapdump.HeapDump;

public class CountRangeGrouping extends AbstractGroupAccumulator {
    public CountRangeGrouping(long classId, HeapDump snapshot) {
        super(classId, snapshot);
    }

    @Override
    protected String labelFor(String type, Long group) {
        if (group == 0) {
            return group + " " + type + "s";
        } else if (group == 1) {
            return group + " " + type;
        } else {
            return group + "-" + groupFor(group) + " " + type + "s";
        }
    }

    @Override
    protected long keyOf(long ref) {
        if (ref == 0) return 0;
        // Example: 730 gives power 100 and leading digit 7, so the key is 500.
        long power = powerOfTen(ref);

        int divisor = (int) (ref / power);
        if (divisor >= 5) return power*5;
        else if (divisor >= 2) return power*2;
        else return power;
    }

    /**
     * @return the end of the group range that starts at the given key
     */
    private long groupFor(long key) {
        if (key == 0) return 0;
        long power = powerOfTen(key);

        int divisor = (int) (key / power);
        // This mirrors keyOf: key 500 has leading digit 5 and ends at 999, and key 200 ends at
        // 499.
        if (divisor >= 5) return (power*10)-1;
        else if (divisor >= 2) return (power*5)-1;
        else return (power*2)-1;
    }

    private static long powerOfTen(long key) {
        long power = 1;
        long temp = key;
        while (temp >= 10) {
            temp = temp / 10;
            power = power * 10;
        }
        return power;
    }
}
