/*
 * Walks an ArrayList from its last element down to its first, reading the given list directly
 * rather than a copy.
 */
package app.layout3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class ReverseListIterator implements Iterator {

    private final ArrayList list;
    private int index;

    ReverseListIterator(ArrayList al) {
        this.list = al;
        // The start index is fixed at construction; for an empty list it is -1, so hasNext is
        // false at once.
        this.index = al.size() - 1;
    }

    public boolean hasNext() {
        return this.index > -1;
    }

    public Object next() {
        try {
            return this.list.get(this.index--);
        } catch (IndexOutOfBoundsException e) {
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
