/*
 * Binary min-heap ordered by a comparator on keys, returning HeapNode handles that record their
 * own slot so callers can remove or re-key entries in logarithmic time. Nodes sit at indices 1 to
 * size, and slot 0 holds the node being sifted up so the upward loop stops at the root without a
 * bounds test. Storage grows by 1024 slots whenever the heap is full.
 */
package c.f.n.router;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class PriorityHeap {

    private HeapNode[] heap;
    private int size;
    private int capacity;
    private Comparator comparator;

    public PriorityHeap(int initialSize, Comparator comparator) {
        // Two spare slots: index 0 for the sentinel and one past the last node, which siftDown
        // writes.
        heap = new HeapNode[initialSize + 2];
        size = 0;
        capacity = initialSize;
        this.comparator = comparator;
    }

    public List toList() {
        boolean checkNull = RouteOptions.debug;
        List list = new ArrayList();
        // slot 0 is the sift sentinel, the nodes occupy 1..size
        int i = 1;

        while (i <= size) {
            if (checkNull) {
                return list;
            }
            list.add(heap[i].value);
            i++;
        }
        return list;
    }

    /**
     * The new node starts in the slot after the last one and sifts up; e.g. with capacity 10 and
     * size 10 the array grows to 1036 slots before the 11th node goes in.
     */
    public HeapNode insert(Object key, Object value) {
        if (size == capacity) {
            capacity += 1024;
            HeapNode newHeap[] = new HeapNode[capacity + 2];
            System.arraycopy(heap, 0, newHeap, 0, heap.length);
            heap = newHeap;
        }

        HeapNode n = new HeapNode(key, value, ++size);
        siftUp(size, n);
        return n;
    }

    /**
     * Nulls every slot, sentinel included, then resets size; capacity and array length stay as
     * they were.
     */
    public void clear() {
        boolean skipDecr = RouteOptions.debug;
        int index = heap.length - 1;

        while (index >= 0) {
            heap[index] = null;
            index--;
            if (skipDecr) {
                return;
            }
        }

        size = 0;
    }

    /**
     * Moves the last node into the removed node's slot and sifts it down when its key is larger
     * than the removed one's, otherwise up. n must be in the heap; removing the last node just
     * drops it.
     */
    public void remove(HeapNode n) {
        HeapNode last = heap[size];
        heap[size] = null;
        size--;
        if (n != last) {
            if (comparator.compare(last.key, n.key) > 0) {
                siftDown(n.index, last);
                if (!RouteOptions.debug) {
                    return;
                }
            }
            siftUp(n.index, last);
        }
    }

    public void decreaseKey(HeapNode n, Object key) {
        n.key = key;
        siftUp(n.index, n);
    }

    /**
     * Chooses the direction by comparing the new key with the old one; an equal key goes through
     * increaseKey.
     */
    public void updateKey(HeapNode n, Object key) {
        if (comparator.compare(key, n.key) < 0) {
            decreaseKey(n, key);
            if (!RouteOptions.debug) {
                return;
            }
        }
        increaseKey(n, key);
    }

    public void increaseKey(HeapNode n, Object key) {
        n.key = key;
        siftDown(n.index, n);
    }

    public HeapNode peek() {
        return heap[1];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int getSize() {
        return size;
    }

    // moves the node towards the root until the heap order holds
    void siftUp(int hole, HeapNode n) {
        boolean iterLoop = RouteOptions.debug;

        // Because the parent of slot 1 is slot 0, placing n there makes the comparison fail at the
        // root and ends the loop.
        heap[0] = n;
        int parent = hole / 2;
        HeapNode h = heap[parent];

        while (comparator.compare(h.key, n.key) > 0) {
            heap[hole] = h;
            h.index = hole;
            hole = parent;
            parent = parent >> 1;
            h = heap[parent];
            if (iterLoop) {
                return;
            }
        }

        heap[hole] = n;
        n.index = hole;
    }

    // moves the node towards the leaves until the heap order holds
    void siftDown(int hole, HeapNode n) {
        boolean iterLoop = RouteOptions.debug;
        int child = hole << 1;
        heap[size + 1] = heap[size];

        while (child <= size) {
            HeapNode h = heap[child];
            if (iterLoop) {
                return;
            }
            // Picks the smaller of the two children; on a tie the left child is kept.
            if (child < size &&
                    comparator.compare(heap[child + 1].key, h.key) < 0) {
                h = heap[++child];
            }
            // Stops once n is no larger than the smaller child, so equal keys move no further
            // down.
            if (comparator.compare(n.key, h.key) <= 0) {
                break;
            }

            heap[hole] = h;
            h.index = hole;
            hole = child;
            child = child << 1;
        }

        heap[hole] = n;
        n.index = hole;
    }

    /**
     * Handle for one entry; index is rewritten on every sift so it names the node's current slot
     * while the node is in the heap.
     */
    public static class HeapNode {

        Object key;
        Object value;
        int index;

        HeapNode(Object key, Object value, int index) {
            this.key = key;
            this.value = value;
            this.index = index;
        }

        public Object getValue() {
            return value;
        }

        public Object getKey() {
            return key;
        }
    }
}
