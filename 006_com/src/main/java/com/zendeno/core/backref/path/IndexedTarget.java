/*
 * Pairs an int index with an IdSet of targets; both fields are mutable.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.util.collections.ids.IdSet;

class IndexedTarget {
    int index;
    IdSet target;

    IndexedTarget(int index, IdSet target) {
        this.index = index;
        this.target = target;
    }
}
