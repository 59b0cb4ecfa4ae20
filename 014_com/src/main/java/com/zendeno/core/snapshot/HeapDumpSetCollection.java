/*
 * Gathers numbered entries, each tying an identifier and an optional limit to a HeapDumpSetData
 * copied from a heap object set, together with labels and messages for display. Entries are
 * numbered from 1 in the order they are appended. setGroupsLabel, and setLabels through it,
 * renumbers them after any reordering. resolveAll refreshes every entry's figures from a
 * HeapAnalysis by set number.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;

import java.util.ArrayList;
import java.util.Comparator;

public class HeapDumpSetCollection extends ProfilingData {
    /**
     * Orders entries by stored size, largest first, and on equal size by instance count, also
     * largest first. With sizes 10 and 10 and counts 3 and 7, the entry with 7 comes first.
     */
    public static final Comparator<HeapDumpSetEntry> SORT_BY_SIZE = (o1, o2) -> {
        int c = Long.compare(o2.getSize(), o1.getSize());
        if (c == 0) {
            c = Integer.compare(o2.getData().getInstanceCount(), o1.getData().getInstanceCount());
        }
        return c;
    };
    public static final int DEFAULT_CAP = 500;
    private ArrayList<HeapDumpSetEntry> entries = new ArrayList<>();
    private String emptyMessage;
    private boolean capped;
    private String groupsLabel = "Groups";
    private String sizeLabel = "Shallow Size";
    private String errorMessage2 = null;
    private boolean showEmpty = true;
    private boolean sorted;

    public HeapDumpSetCollection(boolean sorted) {
        this.sorted = sorted;
    }

    public HeapDumpSetCollection() {
    }

    public HeapDumpSetCollection(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    public boolean isSorted() {
        return sorted;
    }

    public String getGroupsLabel() {
        return groupsLabel;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    /**
     * Sets the size label and showEmpty, then delegates to setGroupsLabel, so the entries are
     * renumbered as well.
     */
    public HeapDumpSetCollection setLabels(String groupsLabel, String sizeLabel, boolean showEmpty) {
        this.sizeLabel = sizeLabel;
        this.showEmpty = showEmpty;
        return setGroupsLabel(groupsLabel);
    }

    /**
     * Besides storing the label, it resets every entry's index to its 1-based position, which
     * restores indices 1 to n after the list has been sorted or replaced.
     */
    public HeapDumpSetCollection setGroupsLabel(String groupsLabel) {
        this.groupsLabel = groupsLabel;
        renumber();
        return this;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    public String getErrorMessage2() {
        return errorMessage2;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage2 = errorMessage;
    }

    public HeapDumpSetEntry addEntry(String identifier, HeapObjectSet set) {
        return addEntry(identifier, set, -1L);
    }

    /**
     * The index is the 1-based position at the time of adding, and the two-argument form passes -1
     * as the limit. The set's figures are copied into a new HeapDumpSetData right away, so later
     * changes in the analysis show up only after resolveAll.
     */
    public HeapDumpSetEntry addEntry(String identifier, HeapObjectSet set, long limit) {
        HeapDumpSetEntry result = new HeapDumpSetEntry(entries.size() + 1, identifier, new HeapDumpSetData(set), limit);
        entries.add(result);
        return result;
    }

    public static class HeapDumpSetEntry {
        private int index;
        private String identifier;
        private HeapDumpSetData data;
        private long size;
        private long limit;

        private HeapDumpSetEntry(int index, String identifier, HeapDumpSetData data, long limit) {
            this.index = index;
            this.identifier = identifier;
            this.data = data;
            this.limit = limit;
            // Size starts as the data's instance size. setSize can change it, and SORT_BY_SIZE
            // compares this stored size, not the data's.
            if (data != null) {
                this.size = data.getInstanceSize();
            }
        }

        public long getLimit() {
            return limit;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getIndex() {
            return index;
        }

        public String getIdentifier() {
            return identifier;
        }

        public HeapDumpSetData getData() {
            return data;
        }

        @Override
        public String toString() {
            return "Entry{" +
                    "identifier='" + identifier + '\'' +
                    ", heapDumpSetData=" + data +
                    '}';
        }
    }

    public ArrayList<HeapDumpSetEntry> getEntries() {
        return entries;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public String toString() {
        return "HeapDumpSetCollectionData{" +
                "entries=" + entries +
                ", emptyMessage='" + emptyMessage + '\'' +
                ", capped=" + capped +
                '}';
    }

    public void setCapped(boolean capped) {
        this.capped = capped;
    }

    public boolean isCapped() {
        return capped;
    }

    /**
     * Replaces the list without renumbering. The indices keep their old values until
     * setGroupsLabel or setLabels is called.
     */
    public void setEntries(ArrayList<HeapDumpSetEntry> entries) {
        this.entries = entries;
    }

    private void renumber() {
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).index = i + 1;
        }
    }

    /**
     * For each entry, it looks up the set with the entry's set number, copies its current figures
     * and resets size to the new instance size, which overwrites any value set earlier with
     * setSize. Every set number must resolve, because copyFrom reads from the set it finds.
     */
    public HeapDumpSetCollection resolveAll(HeapAnalysis analysis) {
        for (HeapDumpSetEntry entry : entries) {
            entry.data.copyFrom(analysis.getSetByNumber(entry.data.getSetNumber()));
            entry.setSize(entry.data.getInstanceSize());
        }
        return this;
    }
}
