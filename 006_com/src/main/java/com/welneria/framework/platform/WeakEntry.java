/*
 * Holds one WeakHashSet element through a weak reference and links it into two doubly linked lists
 * of its owner. One list is the bucket chain through next/prev; the other is the set-wide list
 * through queueNext/queuePrev, which starts at owner.head. The bucket index is computed once and
 * also serves as hashCode. remove unlinks the entry from both lists and updates owner.head and the
 * table slot.
 */
package com.welneria.framework.platform;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class WeakEntry extends WeakReference {
    private WeakEntry prev;
    private WeakHashSet owner;
    WeakEntry         next;
    private WeakEntry queuePrev;
    WeakEntry         queueNext;
    private final int hash;

    WeakEntry(
            WeakHashSet owner,
            Object tgt,
            ReferenceQueue q,
            WeakEntry next,
            WeakEntry head) {
        super(tgt, q);
        this.owner = owner;
        this.next = next;
        this.prev = null;
        if (next != null) {
            // The new entry is pushed at the front of its bucket chain, so its own prev stays
            // null.
            next.prev = this;
        }
        // The index comes from owner.indexOf, which depends on table.length. It therefore matches
        // only a table of the same size. A null target, from copying a cleared referent, gets
        // index 0.
        hash = tgt != null ? owner.indexOf(tgt) : 0;
        setQueueNext(head);
    }

    static WeakEntry[] newArray(int size) {
        return new WeakEntry[size];
    }

    void setQueueNext(WeakEntry ent) {
        queueNext = ent;
        if (ent != null) {
            ent.queuePrev = this;
        }
    }

    void remove() {
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        if (queueNext != null) {
            queueNext.queuePrev = queuePrev;
        }
        if (queuePrev != null) {
            queuePrev.queueNext = queueNext;
        }
        else {
            // No queuePrev means this entry was first in the set-wide list.
            owner.head = queueNext;
        }
        // A bucket's front entry has a null prev, so the table slot itself must move on to next.
        if (owner.table[hash] == this) {
            owner.table[hash] = next;
        }

        next = prev = queueNext = queuePrev = null;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Compares the referent with obj directly. This is false once the referent has been cleared.
     */
    public boolean equals(Object obj) {
        Object target = this.get();
        if (target == null) {
            return false; // is in the process of being enqueued.
        }
        boolean equal = target.equals(obj);
        return equal;
    }

    /**
     * Recursion depth equals the remaining chain length. Copies get a null queue head; the caller
     * builds their set-wide links.
     */
    public WeakEntry copyChain(ReferenceQueue nq) {
        WeakEntry ent = new WeakEntry(owner, this.get(), nq,
                                      next != null ? next.copyChain(nq) : null, null);
        return ent;
    }
}
