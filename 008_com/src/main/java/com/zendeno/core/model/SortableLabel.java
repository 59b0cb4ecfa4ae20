/*
 * Pairs a display label with a separate sort key; ordering compares only the sort keys, so labels
 * with equal keys compare as 0 even when their text differs.
 */
package com.zendeno.core.model;

public class SortableLabel implements Comparable<SortableLabel> {
    private String label;
    private String sortKey;

    public SortableLabel(String label) {
        // Uses the label as its own sort key.
        this(label, label);
    }
    
    public SortableLabel(String label, String sortKey) {
        this.label = label;
        this.sortKey = sortKey;
    }

    public String getLabel() {
        return label;
    }

    public String getSortKey() {
        return sortKey;
    }

    @Override
    public int compareTo(SortableLabel arg0) {
        return sortKey.compareTo(arg0.sortKey);
    }
}
