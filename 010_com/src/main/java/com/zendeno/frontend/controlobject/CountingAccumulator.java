/*
 * Counts the items that pass a predicate and keeps one running long sum per column definition. It
 * then writes those sums into the columns as a snapshot.
 */
package com.zendeno.frontend.controlobject;

import com.zendeno.frontend.table.rows.ColumnDefinition;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class CountingAccumulator<T> implements Consumer<T> {
    private final List<ColumnDefinition<T>> filters;
    private long count;
    private long[] sums;
    private final Predicate<T> predicate;

    public CountingAccumulator(List<ColumnDefinition<T>> filters, Predicate<T> predicate) {
        this.filters = filters;
        sums = new long[filters.size()];
        this.predicate = predicate;
    }

    public long getCount() {
        return count;
    }

    /**
     * With finished true, each column's accumulated value is replaced by its sum. Otherwise the
     * sum is added to it. The sums are not reset here, so each call passes on the totals since
     * construction.
     */
    public void applySnapshot(boolean finished) {
        for (int i = 0; i < sums.length; i++) {
            ColumnDefinition<T> filter = filters.get(i);
            long sum = sums[i];
            if (finished) {
                filter.setAccumulated(sum);
            }
            else {
                filter.addToAccumulated(sum);
            }
        }
    }

    @Override
    public void accept(T s) {
        // Items that fail the predicate add to neither the count nor any sum.
        if (predicate.test(s)) {
            count++;
            for (int i = 0; i < sums.length; i++) {
                ColumnDefinition<T> filter = filters.get(i);
                sums[i] += filter.getLongValue(s);
            }
        }
    }
}
