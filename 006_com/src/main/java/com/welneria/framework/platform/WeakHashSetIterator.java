/*
 * Iterates a WeakHashSet by first returning null nullCount times, then following the queueNext
 * list from head. It skips entries that the garbage collector has already enqueued. The referent
 * of the upcoming entry is held strongly in nextKey, so it cannot be collected between hasNext and
 * next. Any modCount change after construction makes every method throw
 * ConcurrentModificationException.
 */
package com.welneria.framework.platform;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

class WeakHashSetIterator implements Iterator {
    WeakHashSetIterator(WeakHashSet wset) {
        weakSet = wset;
        expectedModCount = wset.getModCount();
        nullKeysRemaining = wset.nullCount;
        lastReturned = nextEntry = null;
        // find the first entry that has not been enqueued
        WeakEntry ent = wset.head;
        if (ent == null) {
            return;
        }
        // Taking the referent before the enqueued check keeps it strongly reachable once it is
        // accepted.
        Object target = ent.get();
        while (ent.isEnqueued()) {
            ent = ent.queueNext;
            if (ent == null) {
                return;
            }
            target = ent.get();
        }
        nextKey = target;
        nextEntry = ent;
    }

    public boolean hasNext() {
        checkModCount();
        return nullKeysRemaining > 0 || nextEntry != null;
    }

    public Object next() {
        checkModCount();
        // Expunging does not change modCount, so stale entries can be dropped without invalidating
        // this iterator.
        weakSet.expungeStaleEntries();
        if (nullKeysRemaining > 0) {
            nullKeysRemaining--;
            return null;
        }
        if (nextEntry == null) {
            throw new NoSuchElementException();
        }
        lastReturned = nextEntry;
        currentKey = nextKey;
        // Advances past enqueued entries. An entry cleared but not yet enqueued passes this test,
        // so nextKey can be null.
        do {
            nextEntry = nextEntry.queueNext;
            if (nextEntry != null) {
                nextKey = nextEntry.get();
            }
        } while (nextEntry != null && nextEntry.isEnqueued());
        return currentKey;
    }

    public void remove() {
        checkModCount();
        if (lastReturned == null) {
            throw new IllegalStateException();
        }
        // Unlinks the entry and decrements size directly, without touching modCount, so this
        // iterator stays usable. Returned nulls never set lastReturned.
        lastReturned.remove();
        weakSet.size--;
    }

    void checkModCount() {
        // Compares against the count captured at construction, not at the previous call.
        if (expectedModCount != weakSet.getModCount()) {
            throw new ConcurrentModificationException();
        }
    }

    final WeakHashSet   weakSet;
    final long          expectedModCount;
    long          nullKeysRemaining;
    WeakEntry     lastReturned, nextEntry;
    Object        nextKey, currentKey;
} // WeakHashSetIterator
