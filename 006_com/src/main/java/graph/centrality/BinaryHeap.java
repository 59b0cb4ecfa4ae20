/*
 * Array-backed heap ordered by a caller-supplied comparator, filled element by element through add
 * or all at once from an array it reorders in place; poll takes elements[0] and refills it from
 * the last slot.
 */
package graph.centrality;

import java.util.Comparator;

/**
* Binary heap with elements compared through provided 
* comparator (minimizing).
*/
class BinaryHeap {

	Object[] elements;
	Comparator comparator;
	int count;
	int capacity;

	BinaryHeap(int capacity, Comparator comparator) {
		count = 0;
		elements = new Object[capacity];
		this.comparator = comparator;
		this.capacity = capacity;
	}

	/**
	 * Keeps the given array itself rather than a copy, and heapifies it by sifting down every
	 * index from length/2 - 1 down to 0.
	 */
	BinaryHeap(Object[] elements, Comparator comparator) {
		count = 0;
		this.elements = elements;
		this.comparator = comparator;
		count = elements.length;
		for (int i = elements.length / 2 - 1; i >= 0; i--) {
			siftDown(i);
		}
	}

	void siftDown(int index) {
		Object element = elements[index];
		int hole = index;
		int child = (index * 2);
		int bot = count - 1;
		// Loops while both children exist; a lone last child at bot is handled after the loop.
		while (child < bot) {
			if (comparator.compare(elements[child], elements[child + 1]) > 0) {
				child++;
			}
			if (comparator.compare(element, elements[child]) > 0) {
				elements[hole] = elements[child];
				hole = child;
				child = (hole * 2);
			} else {
				break;
			}
		}
		if (child == bot && comparator.compare(element, elements[child]) > 0) {
			elements[hole] = elements[child];
			hole = child;
		}
		elements[hole] = element;
	}


	void add(Object element) {
		if (count == capacity) {
			// Grows by twice the capacity but by at most 1024 slots: 10 becomes 30, and 600
			// becomes 1624.
			capacity += Math.min(2 * capacity, 1024);
			Object[] newElements = new Object[capacity];
			System.arraycopy(elements, 0, newElements, 0, elements.length);
			elements = newElements;
		}
		int index = count;
		if (index > 0) {
			int parent = index / 2;
			while (comparator.compare(elements[parent], element) > 0) {
				elements[index] = elements[parent];
				index = parent;
				if (parent > 0) {
					parent /= 2;
				} else {
					break;
				}
			}
		}

		elements[index] = element;
		count++;
	}

	Object poll() {
		Object result = elements[0];
		elements[0] = elements[--count];   // move the last element to the root
		siftDown(0);
		return result;
	}

	boolean isEmpty() {
		return count == 0;
	}

	int size() {
		return count;
	}

	Object getElement(int i) {
		return elements[i];
	}
}
