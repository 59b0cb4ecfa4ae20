/*
 * Holds two thread-safe, insertion-ordered sets of tracking keys: (NodeKind, short id) entries and
 * plain long keys. The mutators return this so that calls can be chained. withDefaultExcludes and
 * applyScope only remove entries. writeSet writes entries first, then long keys, each as an int
 * count followed by the items, and a null set is written as an empty one.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class TrackingSet {
    /**
     * Synchronized sets guard single calls only. Iteration elsewhere goes through toArray
     * snapshots.
     */
    private final Set<Long> longKeys = Collections.synchronizedSet(new LinkedHashSet<Long>());
    private final Set<Entry> entryKeys = Collections.synchronizedSet(new LinkedHashSet<Entry>());

    public TrackingSet addEntry(final NodeKind type, final short id) {
        entryKeys.add(new Entry(type, id));
        return this;
    }

    public TrackingSet removeEntry(final NodeKind type, final short id) {
        entryKeys.remove(new Entry(type, id));
        return this;
    }

    public boolean containsEntry(NodeKind type, short id) {
        return entryKeys.contains(new Entry(type, id));
    }

    public TrackingSet addLongKey(final Long key) {
        longKeys.add(key);
        return this;
    }

    public TrackingSet removeLongKey(final Long key) {
        longKeys.remove(key);
        return this;
    }

    public boolean containsLongKey(final Long key) {
        return longKeys.contains(key);
    }

    private void writeKeys(DataCursor h1) throws IOException {
        // toArray takes a snapshot under the set's lock, so adds from other threads during the
        // loop cannot break the iteration.
        final Object[] keys = entryKeys.toArray();
        h1.writeInt(keys.length);
        for (Object key : keys) {
            final Entry entry = (Entry) key;
            entry.writeTo(h1);
        }

        // The long keys come second and use the compact long encoding.
        final Object[] classKeys = longKeys.toArray();
        h1.writeInt(classKeys.length);
        for (Object classKey : classKeys) {
            long l = (Long) classKey;
            h1.writeCompactLong(l);
        }
    }

    public static void writeSet(TrackingSet writeSet, DataCursor h1) throws IOException {
        // A null set is written as two zero counts, because an empty new TrackingSet is written in
        // its place.
        Objects.requireNonNullElseGet(writeSet, TrackingSet::new).writeKeys(h1);
    }

    public void clear() {
        longKeys.clear();
        entryKeys.clear();
    }

    /**
     * Removes five fixed PAYLOAD_CLASS ids. Ids that are absent are ignored, so repeating the call
     * is harmless.
     */
    public TrackingSet withDefaultExcludes() {
        removeEntry(NodeKind.PAYLOAD_CLASS, (short) 4);
        removeEntry(NodeKind.PAYLOAD_CLASS, (short) 5);
        removeEntry(NodeKind.PAYLOAD_CLASS, (short) 6);
        removeEntry(NodeKind.PAYLOAD_CLASS, (short) 11);
        removeEntry(NodeKind.PAYLOAD_CLASS, (short) 0);

        return this;
    }

    /**
     * Uses the trace mode of the scope's class to choose what to remove. For SPLIT_JAVA_SCRIPT
     * only id 0 is removed. For any other mode, ids 0 to 199 and 1000 to 1199 are removed. Nothing
     * happens when the scope or its class ref is null.
     */
    public TrackingSet applyScope(final MethodDescriptor2 scopeLocation) {
        if (scopeLocation != null && scopeLocation.getClassRef() != null) {
            final NodeKind t = scopeLocation.getClassRef().getTraceMode();

            if (t == NodeKind.SPLIT_JAVA_SCRIPT) {
                removeEntry(t, (short) 0);
            } else {
                for (short i = 0; i < 200; i++) {
                    removeEntry(t, i);
                }
                for (short i = 1000; i < 1200; i++) {
                    removeEntry(t, i);
                }
            }
        }
        return this;
    }

    /**
     * The copy gets new sets of its own, so later adds and removes on either one do not show up in
     * the other; the Entry objects are shared, but they cannot be changed.
     */
    public TrackingSet copy() {
        final TrackingSet trackingSet = new TrackingSet();
        trackingSet.addAllFrom(this);
        return trackingSet;
    }

    /**
     * Despite the name, this replaces the contents: both sets are cleared before the other set's
     * keys are added.
     */
    public TrackingSet addAllFrom(final TrackingSet other) {
        longKeys.clear();
        entryKeys.clear();
        longKeys.addAll(other.longKeys);
        entryKeys.addAll(other.entryKeys);
        return this;
    }

    /**
     * Immutable key whose equals and hashCode use both the kind and the id, so that removeEntry
     * and containsEntry can match on newly built instances.
     */
    public static class Entry {
        private final NodeKind type;
        private final short id;

        public Entry(NodeKind type, short id) {
            this.type = type;
            this.id = id;
        }

        public void writeTo(DataCursor h1) throws IOException {
            // Written as an int kind id followed by a short.
            h1.writeInt(type.getId());
            h1.writeShort(id);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final Entry entry = (Entry) o;

            if (id != entry.id) return false;
            if (type != entry.type) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + (int) id;
            return result;
        }
    }
}
