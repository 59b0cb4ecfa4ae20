/*
 * Builds and holds a numbered list of heap dump set entries, along with display settings (group
 * and size column titles, size visibility) and flags for capping and out-of-memory. addEntry and
 * addEntryWithSize wrap an ObjectSet in a HeapDumpSetData and number the new entry by its
 * one-based position. ENTRY_SIZE_ORDER sorts entries by deep size, largest first. Entries are
 * renumbered to match their current order only when withGroupsTitle runs, either directly or
 * through configureGroups.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.analysis.ObjectSet;

import java.util.ArrayList;
import java.util.Comparator;

public class HeapDumpSetCollection extends ProfilingData {
    /**
     * Comparator over HeapDumpSetEntry objects by deep size, largest first; it casts every
     * element, so the list must hold only entries.
     */
    public static final Comparator ENTRY_SIZE_ORDER = new EntrySizeComparator();
    public static final int DEFAULT_CAP = 500;
    private ArrayList entries;
    private String emptyMessage;
    private boolean capped;
    private boolean grouped;
    private String groupsTitle;
    private String sizeTitle;
    private String sourceName;
    private boolean sizeVisible;
    private boolean outOfMemory;

    /**
     * All three constructors set the same title and visibility defaults. Only this one sets
     * grouped, which is false otherwise.
     */
    public HeapDumpSetCollection(boolean grouped) {
        entries = new ArrayList();
        groupsTitle = "Groups";
        sizeTitle = "Shallow Size";
        sourceName = null;
        sizeVisible = true;
        this.grouped = grouped;
    }

    public HeapDumpSetCollection() {
        entries = new ArrayList();
        groupsTitle = "Groups";
        sizeTitle = "Shallow Size";
        sourceName = null;
        sizeVisible = true;
    }

    public HeapDumpSetCollection(String emptyMessage) {
        entries = new ArrayList();
        groupsTitle = "Groups";
        sizeTitle = "Shallow Size";
        sourceName = null;
        sizeVisible = true;
        this.emptyMessage = emptyMessage;
    }

    public boolean getGrouped() {
        return grouped;
    }

    public String getGroupsTitle() {
        return groupsTitle;
    }

    public String getSizeTitle() {
        return sizeTitle;
    }

    public boolean getSizeVisible() {
        return sizeVisible;
    }

    /**
     * Sets the size column title and visibility, then hands the group title to withGroupsTitle,
     * which also renumbers the entries. Returns this for chaining.
     */
    public HeapDumpSetCollection configureGroups(String groupsTitle, String sizeTitle, boolean sizeVisible) {
        this.sizeTitle = sizeTitle;
        this.sizeVisible = sizeVisible;
        return withGroupsTitle(groupsTitle);
    }

    /**
     * Renumbering here keeps entry numbers in step with list order, e.g. after the list was sorted
     * or replaced.
     */
    public HeapDumpSetCollection withGroupsTitle(String groupsTitle) {
        this.groupsTitle = groupsTitle;
        reindex();
        return this;
    }

    public String getEmptyMessage() {
        return emptyMessage;
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public HeapDumpSetEntry addEntry(String identifier, ObjectSet objectSet) {
        // -1 is passed as the limit when the caller gives none.
        return addEntryWithSize(identifier, objectSet, -1L);
    }

    public HeapDumpSetEntry addEntryWithSize(String identifier, ObjectSet objectSet, long limit) {
        // Numbers are one-based and follow insertion order: the first entry gets 1 and the third
        // gets 3.
        HeapDumpSetEntry heapDumpSetEntry = new HeapDumpSetEntry(entries.size() + 1, identifier, new HeapDumpSetData(objectSet), limit);
        entries.add(heapDumpSetEntry);
        return heapDumpSetEntry;
    }

    public ArrayList getEntries() {
        return entries;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public String toString() {
        return (new StringBuilder()).append("HeapDumpSetCollectionData{entries=").append(entries).append(", emptyMessage='").append(emptyMessage).append('\'').append(", capped=").append(capped).append('}').toString();
    }

    public void setCapped(boolean capped) {
        this.capped = capped;
    }

    public boolean getCapped() {
        return capped;
    }

    public void setOutOfMemory(boolean outOfMemory) {
        this.outOfMemory = outOfMemory;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }

    /**
     * Replaces the list without renumbering, so the numbers stay as they were until
     * withGroupsTitle runs.
     */
    public void setEntries(ArrayList entries) {
        this.entries = entries;
    }

    private void reindex() {
        // Rewrites each entry's number to its index plus one. For example, after sorting, the
        // entry now at index 0 becomes number 1.
        for(int i = 0; i < entries.size(); i++) {
            HeapDumpSetEntry entry = (HeapDumpSetEntry)entries.get(i);
            entry.number = i + 1;
        }

    }
}
