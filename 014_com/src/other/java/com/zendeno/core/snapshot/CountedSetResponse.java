/*
 * Pairs a set of class references, handed to ProfilingSetData, with a fixed count that it reports
 * through CountProvider.getCount.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.ClassRef;

import java.util.Set;

public class CountedSetResponse extends ProfilingSetData implements CountProvider {
    private final int count;

    public CountedSetResponse(Set<ClassRef> someClsses, int aCount) {
        super(someClsses);
        this.count = aCount;
    }

    @Override
    public int getCount() {
        return this.count;
    }
}
