package com.zendeno.core.util.store;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects one page of a sequence: the first offset elements are counted but not kept, then up
 * to limit elements are kept. Adding an element beyond the page throws {@link LimitReached},
 * which tells the producer to stop; the page is complete then.
 */
public class PagedCollection<T> extends AbstractCollection<T> {

    /**
     * Thrown when an element arrives after the page is full.
     */
    public static class LimitReached extends RuntimeException {
        public LimitReached() {
            super(null, null, false, false);
        }
    }

    private final int limit;
    private final int offset;
    private int skipped;
    private final List<T> page = new ArrayList<>();

    public PagedCollection(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public boolean add(T element) {
        if (skipped < offset) {
            skipped++;
            return false;
        }
        if (page.size() >= limit) {
            throw new LimitReached();
        }
        return page.add(element);
    }

    @Override
    public Iterator<T> iterator() {
        return page.iterator();
    }

    @Override
    public int size() {
        return page.size();
    }
}
