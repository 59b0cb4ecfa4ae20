package com.zendeno.core.util.store;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One page of the distinct elements of a sequence: repeated elements count once, the first offset
 * distinct elements are skipped, then up to limit are kept. A new distinct element beyond the
 * page throws {@link LimitReached}. {@link #finish} drops the bookkeeping of the elements seen
 * once the sequence has been read to its end.
 */
public class PagedSet<T> extends AbstractSet<T> {

    /**
     * Thrown when a new distinct element arrives after the page is full.
     */
    public static class LimitReached extends RuntimeException {
        public LimitReached() {
            super(null, null, false, false);
        }
    }

    private final int limit;
    private final int offset;
    private Set<T> seen = new HashSet<>();
    private final List<T> page = new ArrayList<>();

    public PagedSet(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public boolean add(T element) {
        if (seen.contains(element)) {
            return false;
        }
        if (seen.size() >= offset && page.size() >= limit) {
            throw new LimitReached();
        }
        seen.add(element);
        if (seen.size() <= offset) {
            return false;
        }
        return page.add(element);
    }

    public void finish() {
        seen = new HashSet<>();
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
