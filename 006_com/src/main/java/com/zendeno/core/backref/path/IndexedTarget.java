package com.zendeno.core.backref.path;

import com.zendeno.core.util.collections.primitive.IntArraySet;

/**
 * Pairs an index with the set of ids found at that index.
 */
class IndexedTarget {
    int index;
    IntArraySet target;

    IndexedTarget(int index, IntArraySet target) {
        this.index = index;
        this.target = target;
    }
}
