/*
 * Wraps a LongIterator and yields only ids above -3. Values of -3 or below are dropped, or turned
 * into -3 - n when decodeNegatives is set; for example, -3 gives 0 and -10 gives 7.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.util.collections2.LongIterator;

class FilteredLongIterator implements LongIterator {
    private LongIterator source;
    /**
     * -1 marks that no value is buffered, so a source value of -1 is skipped as well.
     */
    private long pending = -1;
    private boolean decodeNegatives;

    public FilteredLongIterator(LongIterator source, boolean decodeNegatives) {
        this.source = source;
        this.decodeNegatives = decodeNegatives;
    }

    @Override
    public boolean hasNext() {
        advance();
        return pending != -1;
    }

    @Override
    public long next() {
        advance();
        long ret = pending;
        pending = -1;
        return ret;
    }

    private void advance() {
        while (pending == -1 && source.hasNext()) {
            long n = source.next();
            if (n > -3)
                pending = n;
            else if (decodeNegatives)
                pending = -3 - n;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
