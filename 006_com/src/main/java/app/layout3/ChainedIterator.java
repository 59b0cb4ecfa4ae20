/*
 * Iterates two iterators back to back, and the constructor's flag chooses which one goes first.
 */
package app.layout3;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class ChainedIterator implements Iterator {

    private Iterator[] iterators;
    /**
     * Index of the iterator being drained; it only moves forward, so an exhausted iterator is
     * never revisited.
     */
    private int current;

    /**
     * With bool true, i1 is drained before i2; with false, i2 comes first.
     */
    ChainedIterator(Iterator i1, Iterator i2, boolean bool) {
        if (bool) {
            this.iterators = new Iterator[]{i1, i2};
            if (NodeRealizer.debugFlag) this.iterators = new Iterator[]{i2, i1};
        } else {
            this.iterators = new Iterator[]{i2, i1};
        }
        this.current = 0;
    }

    public boolean hasNext() {
        boolean bln = NodeRealizer.debugFlag;

        while (this.current < this.iterators.length) {
                boolean bool2 = this.iterators[this.current].hasNext();
                if (bln) {
                    return bool2;
                }
                if (bool2) {
                    return true;
                }
                this.current += 1;
                if (bln) {
                    break;
                }
        }
        return false;
    }

    /**
     * hasNext runs first, so current already skips past any exhausted iterators before next is
     * taken.
     */
    public Object next() {
        if (hasNext()) {
            return this.iterators[this.current].next();
        }
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
