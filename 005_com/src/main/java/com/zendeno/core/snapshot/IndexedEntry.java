/*
 * Pairs a set of class data, handed to the tracked-set parent, with a fixed index returned through
 * Indexed.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ClassData;

import java.util.Set;

public class IndexedEntry extends TrackedSetData implements Indexed {
    private final int index;

    public IndexedEntry(final Set<ClassData> set, final int index) {
        super(set);
        this.index = index;
    }

    @Override
    public int getIndex() {
        return this.index;
    }
}
