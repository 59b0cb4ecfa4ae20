/*
 * Holds a list of removal entries together with the removal options that apply to them, as one
 * value object.
 */
package com.zendeno.frontend.removal;

import com.zendeno.core.source.aggregation.RemovalOptions;

import java.util.Collections;
import java.util.List;

public class ColumnSet {

    private List<RemovalEntry> entries;
    private RemovalOptions options;

    /**
     * Starts with no entries and new default options, so isEmpty reports true.
     */
    public ColumnSet() {
        this(Collections.emptyList(), new RemovalOptions());
    }

    public ColumnSet(List<RemovalEntry> entries, RemovalOptions options) {
        this.entries = entries;
        this.options = options;
    }

    public List<RemovalEntry> getEntries() {
        return entries;
    }

    public RemovalOptions getOptions() {
        return options;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * Equality and hash code use only the entries, so two sets with the same entries but different
     * options compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        ColumnSet columnSet = (ColumnSet)o;
        return entries.equals(columnSet.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }
}
