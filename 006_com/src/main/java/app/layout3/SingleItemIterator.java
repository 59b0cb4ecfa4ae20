/*
 * Yields one given object, which may be null, exactly once; a second call to next throws
 * NoSuchElementException, and remove is unsupported.
 */
package app.layout3;

import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleItemIterator implements Iterator{
    private boolean pending;
    private final Object item;

    public SingleItemIterator(Object obj) {
        this.item = obj;
        this.pending = true;
    }
    public boolean hasNext() {return pending;    }

    public Object next() {
        if (!pending) throw new NoSuchElementException();
        pending = false;
        return item;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
