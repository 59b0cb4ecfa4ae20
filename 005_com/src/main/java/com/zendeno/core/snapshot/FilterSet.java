/*
 * Holds included and excluded tracking types plus five display switches, either read from a data
 * stream or built in code. A stream lists included types, then excluded types, then the five
 * booleans in a fixed order. withFilters makes a copy with new inclusions while carrying over the
 * exclusions and the remaining switches. Remote-based views of both lists are delegated to
 * TrackingType.filterByRemote.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.calltree.request.TrackingType;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class FilterSet {
    /**
     * Shared instance built by the private constructor: both lists empty, every switch false and
     * explicit false.
     */
    public static final FilterSet EMPTY;
    private final Collection<TrackingType> includedFilters = new ArrayList<TrackingType>();
    private final Collection<TrackingType> excludedFilters = new ArrayList<TrackingType>();
    private boolean deduplicated;
    private boolean sorted;
    private boolean flattened;
    private boolean grouped;
    private boolean expanded;
    /**
     * True for every instance made by a public constructor; only EMPTY has it false.
     */
    private final boolean explicit;

    static {
        EMPTY = new FilterSet();
    }

    private FilterSet() {
        this.explicit = false;
    }

    /**
     * The int argument is not read here; field order must match the writer exactly or the later
     * booleans misalign.
     */
    public FilterSet(final DataInput dataInput, final int n) throws IOException {
        this.explicit = true;
        readFilters(dataInput, this.includedFilters);
        readFilters(dataInput, this.excludedFilters);
        this.deduplicated = dataInput.readBoolean();
        this.sorted = dataInput.readBoolean();
        this.flattened = dataInput.readBoolean();
        this.grouped = dataInput.readBoolean();
        this.expanded = dataInput.readBoolean();
    }

    public FilterSet(final Collection<TrackingType> c, final boolean flattened, final boolean deduplicated) {
        this.explicit = true;
        this.includedFilters.addAll(c);
        this.flattened = flattened;
        this.deduplicated = deduplicated;
    }

    /**
     * Each entry is a true flag then an int id, and a false flag ends the list. Ids for which
     * fromId gives null are consumed but dropped, so flags true, true, false with one unknown id
     * yield one element.
     */
    public static void readFilters(final DataInput dataInput, final Collection<TrackingType> collection) throws IOException {
        while (dataInput.readBoolean()) {
            final TrackingType fromId = TrackingType.fromId(dataInput.readInt());
            if (fromId == null) {
                continue;
            }
            collection.add(fromId);
        }
    }

    public boolean isExplicit() {
        return this.explicit;
    }

    public Collection<TrackingType> getIncludedFilters() {
        return this.includedFilters;
    }

    public Collection<TrackingType> getExcludedFilters() {
        return this.excludedFilters;
    }

    public Collection<TrackingType> getFilteredExcluded() {
        return TrackingType.filterByRemote(this.excludedFilters, false);
    }

    public boolean isDeduplicated() {
        return this.deduplicated;
    }

    public boolean isSorted() {
        return this.sorted;
    }

    public boolean isFlattened() {
        return this.flattened;
    }

    public boolean isGrouped() {
        return this.grouped;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Included types, flattened and deduplicated come from the arguments; exclusions are added
     * into the new set's own list, and sorted, grouped and expanded are taken from this set, which
     * is left unchanged.
     */
    public FilterSet withFilters(final Collection<TrackingType> collection, final boolean b, final boolean b2) {
        final FilterSet set = new FilterSet(collection, b, b2);
        set.excludedFilters.addAll(this.excludedFilters);
        set.sorted = this.sorted;
        set.grouped = this.grouped;
        set.expanded = this.expanded;
        return set;
    }

    public Collection<TrackingType> getIncludedView() {
        return this.filtersOf(false);
    }

    public Collection<TrackingType> getIncludedFull() {
        return this.filtersOf(true);
    }

    private Collection<TrackingType> filtersOf(final boolean b) {
        return TrackingType.filterByRemote(this.includedFilters, b);
    }

    /**
     * Compares all five switches, explicit and both lists, and list equality is positional, so the
     * same types in a different order differ.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final FilterSet set = (FilterSet)o;
        return this.deduplicated == set.deduplicated && this.sorted == set.sorted && this.flattened == set.flattened && this.grouped == set.grouped && this.expanded == set.expanded && this.explicit == set.explicit && Objects.equals(this.includedFilters, set.includedFilters) && Objects.equals(this.excludedFilters, set.excludedFilters);
    }
}
