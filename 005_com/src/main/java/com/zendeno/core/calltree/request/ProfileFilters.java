/*
 * Holds the filter criteria for a profile view: start paths and end paths as lists of locations,
 * entries keyed by a time and a thread reference, and synthetic thread states. Each set is wrapped
 * with Collections.synchronizedSet, so single adds and removes may come from several threads, and
 * the LinkedHashSets keep insertion order for serialization. writeOrEmpty is the one public way to
 * write to a DataCursor and substitutes a fresh empty instance for null; copy, copyFrom, equals
 * and hashCode work across all four sets.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.SyntheticNodeType;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProfileFilters {
    /**
     * Duplicate entries collapse because EntryKey defines equality on time and thread reference.
     */
    private final Set<EntryKey> entries = Collections.synchronizedSet(new LinkedHashSet());
    /**
     * Paths are lists, so two paths are equal when their elements match in order; adding an equal
     * list again has no effect.
     */
    private final Set<List<ObjectLocation>> startPaths = Collections.synchronizedSet(new LinkedHashSet());
    private final Set<List<ObjectLocation>> endPaths = Collections.synchronizedSet(new LinkedHashSet());
    /**
     * The wrapped EnumSet keeps states in enum declaration order regardless of insertion order.
     */
    private final Set<SyntheticNodeType> threadStates = Collections.synchronizedSet(EnumSet.noneOf(SyntheticNodeType.class));

    public ProfileFilters addStartPath(List<ObjectLocation> startPath) {
        this.startPaths.add(startPath);
        return this;
    }

    public void removeStartPath(List<ObjectLocation> path) {
        this.startPaths.remove(path);
    }

    public ProfileFilters addEndPath(List<ObjectLocation> endPath) {
        this.endPaths.add(endPath);
        return this;
    }
    public void removeEndPath(List<ObjectLocation> endPath) {
        this.endPaths.remove(endPath);
    }
    public ProfileFilters addEntry(Long eventId, ThreadRef threadId) {
        this.entries.add(new EntryKey(eventId, threadId));
        return this;
    }

    /**
     * Removal builds a new key and relies on EntryKey.equals, so it removes the entry with the
     * same time and the identical ThreadRef instance.
     */
    public void removeEntry(long eventId, ThreadRef threadId) {
        this.entries.remove(new EntryKey(eventId, threadId));
    }

    public void addThreadState(SyntheticNodeType nodeType) {
        this.threadStates.add(nodeType);
    }

    public void removeThreadState(SyntheticNodeType nodeType) {
        this.threadStates.remove(nodeType);
    }

    /**
     * Returns the live synchronized set, not a copy; changes through it affect this filter, and
     * iterating it requires synchronizing on the set.
     */
    public Set<EntryKey> getEntries() {
        return this.entries;
    }
    public Set<List<ObjectLocation>> getStartPaths() {
        return this.startPaths;
    }
    public Set<List<ObjectLocation>> getEndPaths() {
        return this.endPaths;
    }
    public Set<SyntheticNodeType> getThreadStates() {
        return this.threadStates;
    }
    /**
     * Writes the element count and then each element's own encoding; every element is cast to
     * ObjectLocation.
     */
    private void writeList(DataCursor cursor, int version, List<?> list) throws IOException {
        cursor.writeInt(list.size());
        for (ObjectLocation element : (List<ObjectLocation>)list) {
            element.write(cursor, version);
        }
    }

    /**
     * Takes a toArray snapshot of each synchronized set, so the count written matches the number
     * of elements that follow even if another thread changes the set meanwhile. Layout: start-path
     * count and paths, end-path count and paths, then entry count with a long time and a short
     * code per entry.
     */
    private void write(DataCursor cursor, int version) throws IOException {
        Object[] startPaths = this.startPaths.toArray();
        cursor.writeInt(startPaths.length);
        for (Object list : startPaths) {
            writeList(cursor, version, (List<?>)list);
        }
        Object[] endPaths = this.endPaths.toArray();
        cursor.writeInt(endPaths.length);
        for (Object o : endPaths) {
            writeList(cursor, version, (List<?>)o);
        }
        EntryKey[] entries = this.entries.toArray(new EntryKey[0]);
        cursor.writeInt(entries.length);
        for (EntryKey entry : entries) {
            cursor.writeLongValue(entry.getTime());
            // The thread reference of each entry is written as the short code of its level.
            cursor.writeShort(entry.getKind().getLevel().getCode());
        }
    }

    /**
     * A null filter writes the same bytes as an empty one: three zero counts.
     */
    public static void writeOrEmpty(ProfileFilters data, DataCursor cursor, int version)
            throws IOException {
        Objects.requireNonNullElseGet(data, ProfileFilters::new).write(cursor, version);
    }

    public void clear() {
        this.entries.clear();
        this.startPaths.clear();
        this.endPaths.clear();
        this.threadStates.clear();
    }
    public boolean isEmpty() {
        return this.entries.isEmpty() && this.startPaths.isEmpty() && this.endPaths.isEmpty() && this.threadStates.isEmpty();
    }

    /**
     * Clears first, so the result equals the source rather than a union; the path lists and
     * EntryKey objects are shared with the source, not cloned.
     */
    public ProfileFilters copyFrom(ProfileFilters copy) {
        clear();
        this.entries.addAll(copy.entries);
        this.startPaths.addAll(copy.startPaths);
        this.endPaths.addAll(copy.endPaths);
        this.threadStates.addAll(copy.threadStates);
        return this;
    }

    /**
     * Gives a new set of containers holding the same elements, so later adds or removes on either
     * side leave the other unchanged.
     */
    public ProfileFilters copy() {
        ProfileFilters copy = new ProfileFilters();
        copy.copyFrom(this);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ProfileFilters that = (ProfileFilters)o;
        if (!this.entries.equals(that.entries))
            return false;
        if (!this.startPaths.equals(that.startPaths))
            return false;
        if (!this.endPaths.equals(that.endPaths))
            return false;
        return this.threadStates.equals(that.threadStates);
    }

    @Override
    public int hashCode() {
        // Combines the four set hashes with the usual 31 multiplier, over the same sets equals
        // compares, so equal filters get equal hashes.
        int hash = this.entries.hashCode();
        hash = 31 * hash + this.startPaths.hashCode();
        hash = 31 * hash + this.endPaths.hashCode();
        hash = 31 * hash + this.threadStates.hashCode();
        return hash;
    }

    /**
     * Identifies one entry filter by a long time and a thread reference; equality compares the
     * time and the reference identity.
     */
    public static class EntryKey {
        private final long time;
        private final ThreadRef kind;

        public EntryKey(long time, ThreadRef kind) {
            this.time = time;
            this.kind = kind;
        }

        public long getTime() {
            return this.time;
        }

        public ThreadRef getKind() {
            return this.kind;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            EntryKey entryKey = (EntryKey)o;
            if (this.time != entryKey.time)
                return false;
            return this.kind == entryKey.kind;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit time into 32 bits by XORing its high and low halves, as
            // Long.hashCode does; for time 0x100000001 that is 1 XOR 1, giving 0.
            int result = (int)(this.time ^ this.time >>> 32L);
            // kind must be non-null here, or hashing throws NullPointerException.
            result = 31 * result + this.kind.hashCode();
            return result;
        }
    }
}
