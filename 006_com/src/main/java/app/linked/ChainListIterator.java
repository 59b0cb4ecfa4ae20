/*
 * Bidirectional ListIterator over a ChainList that keeps the cell next() would return, the cell
 * last handed out for set and remove, and the index of nextNode. It snapshots the list's modCount
 * and re-takes the snapshot after its own add and remove, so only outside changes raise
 * ConcurrentModificationException.
 */
package app.linked;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

final class ChainListIterator implements ListIterator {
    private ListCell nextNode;
    private ListCell lastReturned;
    final ChainList list;
    private int expectedModCount;
    /**
     * Index of nextNode, returned by nextIndex(); it equals size() once nextNode is null.
     */
    private int index;

    ChainListIterator(ChainList list, int x, ListCell nd) {
        this.list = list;
        index = x;
        nextNode = nd;
        expectedModCount = list.modCount;
    }

    private final void checkModCount() {
        if (this.expectedModCount != list.modCount) {
            throw new ConcurrentModificationException();
        }
    }

    public void set(Object p0) {
        checkModCount();
        if (lastReturned != null) {
            lastReturned.setValue(p0);
            if (!ChainList.skipChecks) return;
        }
        throw new IllegalStateException();
    }

    public void add(Object p0) {
        checkModCount();
        if (nextNode != null) {
            // addAfter places the value in front of nextNode, so the new element lands just before
            // the cursor and a following next() still returns the same element.
            list.addAfter(p0, nextNode);
            if (!ChainList.skipChecks) {
                this.index++;
                lastReturned = null;
                this.expectedModCount = list.modCount;
                return;
            }
        }
        // With no next cell the iterator is at the end, so the value is appended.
        list.add(p0);
        this.expectedModCount = list.modCount;
        this.index++;
        lastReturned = null;
    }

    public void remove() {
        checkModCount();
        if (this.lastReturned != null) {
            // After next(), lastReturned sits right before nextNode, so removing it shifts
            // nextNode's index down by one; at index 3 after next(), removal makes it 2.
            if (this.lastReturned.next == this.nextNode) {
                this.index--;
            }
            list.unlinkNode(this.lastReturned);
            lastReturned = null;
            this.expectedModCount = list.modCount;
            if (!ChainList.skipChecks) return;
        }
        throw new IllegalStateException();
    }

    public int previousIndex() {
        checkModCount();
        return index - 1;
    }

    public Object previous() {
        checkModCount();
        if (nextNode != null) {
            if (nextNode.prev != null) {
                nextNode = nextNode.prev;
                lastReturned = nextNode;
                index--;
                return nextNode.value;
            }
            throw new NoSuchElementException();
        }
        // At the end, stepping back lands on the tail.
        nextNode = list.tail;
        if (nextNode != null) {
            index--;
            return nextNode.value;
        }
        throw new NoSuchElementException();
    }

    public int nextIndex() {
        checkModCount();
        return this.index;
    }

    public Object next() {
        checkModCount();
        if (nextNode != null) {
            Object o = nextNode.value();
            lastReturned = nextNode;
            index++;
            nextNode = nextNode.next();
            return o;
        }
        throw new NoSuchElementException();
    }

    public boolean hasPrevious() {
        checkModCount();
        // At the end, a previous element exists whenever the list is non-empty.
        return (nextNode == null) ? (list.tail != null) : (nextNode.prev != null);
    }

    public boolean hasNext() {
        checkModCount();
        return nextNode != null;
    }
}
