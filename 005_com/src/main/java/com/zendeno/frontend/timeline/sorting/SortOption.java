/*
 * Pairs a display label with a row comparator, and the label is also what toString shows.
 * SortOrderPanel uses a null comparator to mark its custom, hand-arranged entry.
 */
package com.zendeno.frontend.timeline.sorting;

import com.zendeno.core.profile.ValueHolder;

import java.util.Comparator;

public class SortOption<R extends ValueHolder> {
    private String label;
    private Comparator<R> comparator;

    public SortOption(String label, Comparator<R> comparator) {
        this.label = label;
        this.comparator = comparator;
    }

    public String getLabel() {
        return label;
    }

    public Comparator<R> getComparator() {
        return comparator;
    }

    @Override
    public String toString() {
        return label;
    }
}
