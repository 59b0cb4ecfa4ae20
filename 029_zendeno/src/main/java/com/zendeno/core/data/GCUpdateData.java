/*
 * Collects garbage-collection state from update messages: collections keyed by ID, flags,
 * configuration, and arrays of new pause and collection times. read decodes one message and
 * applies its collection records, heap and metaspace summaries, phase pauses and reference counts
 * to per-ID collections. Each of these comes from getOrCreateCollection, which copies an existing
 * entry before it changes it and records the result in newCollections. After all parts are
 * applied, the changed copies are written back into collections. The copy constructor carries
 * flags, configuration and collections forward from a previous update, so each update builds on
 * the last one.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.gc.GcRefCodec;
import com.zendeno.agent.gc.records.GcRecord;
import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.agent.gc.messages.GcUpdateMessage;
import com.zendeno.agent.gc.records.HeapSummary;
import com.zendeno.agent.gc.records.MetaspaceSummary;
import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.core.heap2.GarbageCollection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Data object for a GC update.
 */
public class GCUpdateData extends ProfilingData {

    /**
     * Shared zero-length default, so a fresh object has non-null arrays and hasUpdates sees a
     * length of zero.
     */
    private final static long[] EMPTY_ARRAY = new long[0];

    /**
     * All known collections keyed by GC ID, including those carried forward from a previous
     * update.
     */
    private final Int2ObjectMap<GarbageCollection> collections = new Int2ObjectOpenHashMap<GarbageCollection>();

    /**
     * Collections created or changed in this update; read and the second constructor also place
     * each of them in collections.
     */
    private final Int2ObjectMap<GarbageCollection> newCollections = new Int2ObjectOpenHashMap<GarbageCollection>();

    private final Map<String, FlagValue> flags = new HashMap<String, FlagValue>();

    private final Map<String, Object> configuration = new HashMap<String, Object>();

    private long[] newPauseNanos = EMPTY_ARRAY;
    private long[] newYoungCollectionNanos = EMPTY_ARRAY;
    private long[] newOldCollectionNanos = EMPTY_ARRAY;

    private boolean reset;


    /**
     * Copies flags, configuration and collections, but not newCollections, the time arrays or the
     * reset flag. The new object therefore starts with no changes of its own, and a null source
     * gives an empty object.
     */
    public GCUpdateData(GCUpdateData src) {
        if (src != null) {
            flags.putAll(src.flags);
            configuration.putAll(src.configuration);
            collections.putAll(src.collections);
        }
    }


    /**
     * Every given collection counts as both known and new; the three arrays are kept as passed in.
     */
    public GCUpdateData(Collection<? extends GarbageCollection> collections, Map<String, FlagValue> flags,
            Map<String, Object> configuration, long[] newPauseNanos, long newYoungNanos[], long newOldNanos[], boolean reset) {
        this.flags.putAll(flags);
        this.configuration.putAll(configuration);
        this.newPauseNanos = newPauseNanos;
        this.newYoungCollectionNanos = newYoungNanos;
        this.newOldCollectionNanos = newOldNanos;
        this.reset = reset;

        for (GarbageCollection collection : collections) {
            this.collections.put(collection.gcId, collection);
            newCollections.put(collection.gcId, collection);
        }
    }


    @Override
    public void read(DataReader reader, int serverVersion) throws IOException {
        // A false flag means an empty update and leaves every field unchanged.
        boolean hasData = reader.readBoolean();
        if (!hasData) {
            return;
        }

        GcUpdateMessage updateMessage = new GcUpdateMessage(reader, serverVersion);

        // A reset drops the known collections before the message is applied, so IDs not yet
        // touched in this update get fresh entries.
        if (updateMessage.isReset()) {
            reset = true;
            collections.clear();
        }

        flags.putAll(updateMessage.getFlags());

        configuration.putAll(updateMessage.getConfiguration());

        // Every part finds its collection by GC ID, so several parts for the same ID all change
        // the one copy held in newCollections.
        for (GcRecord collectionInfo : updateMessage.getCollections()) {
            GarbageCollection gc = getOrCreateCollection(collectionInfo.getGcId());
            gc.copyFrom(collectionInfo);
        }

        for (HeapSummary heapSummary : updateMessage.getHeapSummaries()) {
            GarbageCollection gc = getOrCreateCollection(heapSummary.getGcId());
            gc.setHeapSummary(heapSummary);
        }

        for (MetaspaceSummary metaspaceSummary : updateMessage.getMetaspaceSummaries()) {
            GarbageCollection gc = getOrCreateCollection(metaspaceSummary.getGcId());
            gc.setMetaspaceSummary(metaspaceSummary);
        }

        for (PhasePause phasePause : updateMessage.getPhasePauses()) {
            GarbageCollection gc = getOrCreateCollection(phasePause.getGcId());
            gc.addPhasePause(phasePause);
        }

        // Each coded value packs a GC ID, a count and a kind. The kind picks which reference
        // counter is set, and any kind other than the three tested sets weak references.
        for (long codedRef : updateMessage.getRefCodes()) {
            GarbageCollection gc = getOrCreateCollection(GcRefCodec.decodeId(codedRef));
            long value = GcRefCodec.decodeValue(codedRef);
            long type = GcRefCodec.decodeKind(codedRef);
            if (type == 0L) {
                gc.setSoftRefs(value);
            } else if (type == -4611686018427387904L) {
                gc.setPhantomRefs(value);
            } else if (type == Long.MIN_VALUE) {
                gc.setFinalRefs(value);
            } else {
                gc.setWeakRefs(value);
            }
        }

        // Writes the changed copies back, so collections holds the newest state for every ID
        // touched.
        this.collections.putAll(newCollections);

        // The time arrays are replaced, not appended to, so they cover only this message.
        newPauseNanos = updateMessage.getNewPauseNanos();
        newYoungCollectionNanos = updateMessage.getNewYoungCollectionNanos();
        newOldCollectionNanos = updateMessage.getNewOldCollectionNanos();
    }


    @Override
    public boolean hasResult() {
        return false;
    }


    /**
     * Registers new and updated GCs with this object and returns an existing GC if available or a newly created one.
     *
     * @param id the collection ID
     * @return the new or existing collection for the given ID
     */
    private GarbageCollection getOrCreateCollection(int id) {
        GarbageCollection result;
        // Looks in this update's entries first, so repeated calls for one ID return the same
        // object.
        result = newCollections.get(id);
        if (result != null) {
            return result;
        }
        // An existing entry is copied before it is changed. The GarbageCollection objects are
        // shared with the source of the copy constructor, so copying leaves the earlier update's
        // entry unchanged.
        result = collections.get(id);
        if (result != null) {
            GarbageCollection copy = result.copy();
            newCollections.put(id, copy);
            return copy;
        }
        // An ID not seen before gets a new empty collection.
        result = new GarbageCollection(id);
        newCollections.put(id, result);
        return result;
    }


    @Override
    public boolean isReadOnly() {
        return false;
    }


    /**
     * Also true for carried-forward collections, flags or configuration, not only for changes from
     * the latest read. For example, an object copied from a source with one collection reports
     * updates even if its own read found no data.
     */
    public boolean hasUpdates() {
        return !collections.isEmpty() || !flags.isEmpty() || !configuration.isEmpty() || newPauseNanos.length > 0
                || newYoungCollectionNanos.length > 0 || newOldCollectionNanos.length > 0;
    }


    /**
     * Returns all known garbage collections.
     *
     * @return all known garbage collections
     */
    public Collection<GarbageCollection> getCollections() {
        return collections.values();
    }


    /**
     * Same as {@link #getCollections()}, but retrieves only new or updated collections.
     *
     * @return all new or updated collections
     */
    public Collection<GarbageCollection> getNewCollections() {
        return newCollections.values();
    }


    public Map<String, FlagValue> getFlags() {
        return flags;
    }


    public Map<String, Object> getConfiguration() {
        return configuration;
    }


    /**
     * Returns the pause times in nanoseconds for the newly seen collections in this update.
     *
     * @return new pauses
     */
    public long[] getNewPauseNanos() {
        return newPauseNanos;
    }


    public long[] getNewYoungCollectionNanos() {
        return newYoungCollectionNanos;
    }


    public long[] getNewOldCollectionNanos() {
        return newOldCollectionNanos;
    }


    public boolean isReset() {
        return reset;
    }


    @Override
    public String toString() {
        return "GCUpdateData{" + "newAndUpdatedCollections=" + newCollections + ", flags=" + flags + ", configuration=" + configuration
                + ", newPauseNanos=" + Arrays.toString(newPauseNanos) + ", newYoungCollectionNanos=" + Arrays.toString(newYoungCollectionNanos)
                + ", newOldCollectionNanos=" + Arrays.toString(newOldCollectionNanos) + ", reset=" + reset + "}";
    }
}
