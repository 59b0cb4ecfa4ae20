/*
 * Iterates the up to three referrer ids held in a cache entry's left, right and parent slots, in
 * that order, and stops at the first empty slot (-1). BackrefIndex hands out either one shared
 * instance re-pointed by setEntry or a shallow clone of it.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.cache.Cursor2;
import com.zendeno.core.util.collections2.LongIterator;

public class BackrefCursor implements LongIterator, Cloneable {
    private Cursor2 entry;
    private int index;
    final BackrefIndex owner;

    public BackrefCursor(BackrefIndex owner) {
        this.owner = owner;
    }

    public BackrefCursor setEntry(Cursor2 entry) {
        // Resetting index restarts iteration, which lets the shared instance be reused for a
        // different entry.
        this.index = 0;
        this.entry = entry;
        return this;
    }

    @Override
    public boolean hasNext() {
        if (index == 0) {
            return entry.getLeft() != -1L;
        } else if (index == 1) {
            return entry.getRight() != -1L;
        } else if (index == 2) {
            return entry.getParent() != -1L;
        } else {
            return false;
        }
    }

    @Override
    public long next() {
        // index is bumped before the slot is read, so values 1, 2 and 3 map to left, right and
        // parent; a fourth call throws.
        index++;
        if (index==1){
            return entry.getLeft();
        } else if (index==2){
            return entry.getRight();
        }else if (index==3){
            return entry.getParent();
        }else {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public BackrefCursor copy() {
        try {
            return (BackrefCursor) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
