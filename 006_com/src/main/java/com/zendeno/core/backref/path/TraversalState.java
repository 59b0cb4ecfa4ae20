/*
 * Holds one readFieldSlots result: two slot values, the next linked entry, and whether slots were
 * found.
 */
package com.zendeno.core.backref.path;

class TraversalState {
    int first;
    int second;
    int next;
    boolean found;

    TraversalState() {
        // A next of -1 ends ReferenceWalker's chain.
        this.first = this.second = this.next = -1;
        this.found = false;
    }
}
