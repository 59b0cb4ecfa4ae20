/*
 * Builds up garbage collection state from agent updates. readFrom decodes a GcUpdate and applies
 * its collection updates, pauses, heap infos, heap usages and reference counts to
 * GarbageCollection objects that findCollection looks up by gc id. Touched collections are
 * gathered in newAndUpdatedCollections and merged into collections only after every part has been
 * applied. Flags and configuration are merged by key, while the three new-nanos arrays are
 * replaced by each update. Instances are neither requests nor expect a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.gc.GcRefCodec;
import com.zendeno.agent.gc.data.CollectionUpdate;
import com.zendeno.agent.gc.messages.FlagValue;
import com.zendeno.agent.gc.data.GcPause;
import com.zendeno.agent.gc.data.GcUpdate;
import com.zendeno.agent.gc.data.HeapInfo;
import com.zendeno.agent.gc.data.HeapUsage;
import com.zendeno.agent.io.AgentEvent;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import com.zendeno.core.heap2.GarbageCollection;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GcUpdateData extends ProfilingData {
  private static final long[] EMPTY_LONGS = {};

  /**
   * All known collections by gc id. The copy constructor puts the same GarbageCollection objects
   * as its source into this map; it does not copy them.
   */
  private final Int2ObjectMap<GarbageCollection> collections = new Int2ObjectOpenHashMap<>();
  /**
   * Holds collections created or copied while updates are read. Nothing in this class clears it,
   * so across several readFrom calls its entries are reused directly by findCollection.
   */
  private final Int2ObjectMap<GarbageCollection> newAndUpdatedCollections = new Int2ObjectOpenHashMap<>();
  private final Map<String, FlagValue> flags = new HashMap<>();
  private final Map<String, Object> configuration = new HashMap<>();
  /**
   * Start as an empty array so that length checks in hasChanges work before any update. Each
   * update replaces them rather than appending to them.
   */
  private long[] newPauseNanos = EMPTY_LONGS;
  private long[] newYoungCollectionNanos = EMPTY_LONGS;
  private long[] newOldCollectionNanos = EMPTY_LONGS;
  /**
   * Set by the constructor or by an update that reports a reset. readFrom never sets it back to
   * false.
   */
  private boolean reset;

  /**
   * Copy constructor.
   */
  public GcUpdateData(GcUpdateData src) {
    // A null source gives an empty instance. The pause arrays, reset and the updated-collections
    // map are not taken from the source, so they start empty or false.
    if (src != null) {
      flags.putAll(src.flags);
      configuration.putAll(src.configuration);
      collections.putAll(src.collections);
    }
  }

  public GcUpdateData(Collection<? extends GarbageCollection> collections,
                      Map<String, FlagValue> flags,
                      Map<String, Object> configuration,
                      long[] newPauseNanos,
                      long[] newYoungCollectionNanos,
                      long[] newOldCollectionNanos,
                      boolean reset) {
    // The three arrays are kept by reference, so later changes the caller makes to them show
    // through the getters.
    this.flags.putAll(flags);
    this.configuration.putAll(configuration);
    this.newPauseNanos = newPauseNanos;
    this.newYoungCollectionNanos = newYoungCollectionNanos;
    this.newOldCollectionNanos = newOldCollectionNanos;
    this.reset = reset;
    // Each given collection counts as both known and updated. If two collections share a gc id,
    // the later one wins in both maps.
    for (GarbageCollection collection : collections) {
      this.collections.put(collection.gcId, collection);
      this.newAndUpdatedCollections.put(collection.gcId, collection);
    }
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    // When this flag is false, nothing else is read and the instance is left unchanged.
    boolean hasData = ds.readBoolean();
    if (hasData) {
      GcUpdate update = new GcUpdate(ds, agentVersion);
      // A reset drops all known collections before the merge. After it, collections holds only
      // those touched by this update, plus any left in newAndUpdatedCollections from an earlier
      // read.
      if (update.isReset()) {
        this.reset = true;
        collections.clear();
      }
      flags.putAll(update.getFlags());
      configuration.putAll(update.getConfiguration());
      // findCollection creates a collection for an id it has not seen, so updates for a gc id
      // first met in this message are still applied.
      for (CollectionUpdate collectionUpdate : update.getCollectionUpdates()) {
        GarbageCollection collection = findCollection(collectionUpdate.getGcId());
        collection.applyCollectionUpdate(collectionUpdate);
      }
      for (GcPause gcPause : update.getPauses()) {
        GarbageCollection collection = findCollection(gcPause.getGcId());
        collection.applyPause(gcPause);
      }
      for (HeapInfo heapInfo : update.getHeapInfos()) {
        GarbageCollection collection = findCollection(heapInfo.getGcId());
        collection.applyHeapInfo(heapInfo);
      }
      for (HeapUsage newHeapUsage : update.getHeapUsages()) {
        GarbageCollection collection = findCollection(newHeapUsage.getGcId());
        collection.applyHeapUsage(newHeapUsage);
      }
      // each value packs the collection id, the reference type and the count
      for (long refs : update.getReferenceCounts()) {
        final GarbageCollection collection = findCollection(GcRefCodec.decodeId(refs));
        long count = GcRefCodec.decodeValue(refs);
        long refType = GcRefCodec.decodeKind(refs);
        // The decoded kind selects which reference counter is set. Any kind other than the three
        // values tested here is stored as the weak reference count.
        if (refType == 0) {
          collection.setSoftRefs(count);
        } else if (refType == -4611686018427387904L) {
          collection.setPhantomRefs(count);
        } else if (refType == Long.MIN_VALUE) {
          collection.setFinalRefs(count);
        } else {
          collection.setWeakRefs(count);
        }
      }
      // Runs after all parts are applied, so the copies made by findCollection replace the older
      // entries with the same ids.
      this.collections.putAll(newAndUpdatedCollections);
      // These hold only the timings from the latest update.
      newPauseNanos = update.getNewPauseNanos();
      newYoungCollectionNanos = update.getNewYoungCollectionNanos();
      newOldCollectionNanos = update.getNewOldCollectionNanos();
    }
  }

  public Collection<GarbageCollection> getCollections() {
    return collections.values();
  }

  public Collection<GarbageCollection> getUpdatedCollections() {
    return newAndUpdatedCollections.values();
  }

  public Map<String, FlagValue> getFlags() {
    return flags;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }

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

  /**
   * Looks up a collection in three steps. An entry already in newAndUpdatedCollections is returned
   * as it is. One found only in collections is copied, and the copy is registered, so the stored
   * object is not changed. Otherwise a new collection for the id is registered. For example, id 3
   * from the copy constructor is copied on first use, and that same copy is returned for every
   * later part of the update.
   */
  private GarbageCollection findCollection(int gcId) {
    GarbageCollection result = newAndUpdatedCollections.get(gcId);
    if (result != null) {
      return result;
    }
    result = collections.get(gcId);
    if (result != null) {
      result = result.copy();
      newAndUpdatedCollections.put(gcId, result);
      return result;
    }
    result = new GarbageCollection(gcId);
    newAndUpdatedCollections.put(gcId, result);
    return result;
  }

  /**
   * Checks collections rather than newAndUpdatedCollections; collections touched by an update
   * still count because readFrom merges them in. Non-empty flags or configuration count as changes
   * even if the values repeat earlier ones.
   */
  public boolean hasChanges() {
    return !collections.isEmpty() ||
        !flags.isEmpty() ||
        !configuration.isEmpty() ||
        newPauseNanos.length > 0 ||
        newYoungCollectionNanos.length > 0 ||
        newOldCollectionNanos.length > 0;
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
    return "GCUpdateData{" +
        "newAndUpdatedCollections=" + newAndUpdatedCollections +
        ", flags=" + flags +
        ", configuration=" + configuration +
        ", newPauseNanos=" + Arrays.toString(newPauseNanos) +
        ", newYoungCollectionNanos=" + Arrays.toString(newYoungCollectionNanos) +
        ", newOldCollectionNanos=" + Arrays.toString(newOldCollectionNanos) +
        ", reset=" + reset +
        '}';
  }

}
