/*
 * Iterates the entries of the owner's order array whose dominator slot equals node + 2, relying on
 * dominator being sorted so those entries form one run. firstIndexOf finds the start of that run;
 * a negative search result means no children, so hasNext is false from the start.
 */
package com.zendeno.core.backref.path;

import java.util.Arrays;
import java.util.NoSuchElementException;

class ReferrerIterator {
    final RetainedSizeCalculator2 owner;
    int node;
    int pos;

    ReferrerIterator(RetainedSizeCalculator2 owner, int node) {
        this.owner = owner;
        this.node = node;
        this.pos = this.firstIndexOf(node + 2);
    }

    public boolean hasNext() {
        return this.pos > 0;
    }

    public int next() {
        if (this.pos < 0) {
            throw new NoSuchElementException();
        } else {
            int child = this.owner.order[this.pos++];
            // Once the run ends or the array does, pos becomes -1 and hasNext turns false.
            if (this.pos >= this.owner.dominator.length || this.owner.dominator[this.pos] != this.node + 2) {
                this.pos = -1;
            }

            return child;
        }
    }

    int firstIndexOf(int value) {
        int index;
        // Steps back over equal values so iteration starts at the first of the run; the scan stops
        // at index 1.
        for(index = Arrays.binarySearch(this.owner.dominator, value); index > 1 && this.owner.dominator[index - 1] == value; --index) {
        }

        return index;
    }
}
