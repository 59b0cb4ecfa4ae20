package com.zendeno.agent.gc.messages;

import com.zendeno.agent.gc.records.GcRecord;
import com.zendeno.agent.gc.records.HeapSummary;
import com.zendeno.agent.gc.records.MetaspaceSummary;
import com.zendeno.agent.gc.records.PhasePause;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.codec.StreamCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One GC update from the agent: the reset flag, the VM flags and GC configuration, the new or
 * changed collections with their heap and metaspace summaries and phase pauses, the packed
 * reference counts (see GcRefCodec) and the pause, young and old collection times in nanoseconds.
 * Each list is its count followed by the records; maps and arrays are in the StreamCodec form.
 */
public class GcUpdateMessage {
    private final boolean reset;
    private final Map<String, FlagValue> flags;
    private final Map<String, Object> configuration;
    private final List<GcRecord> collections = new ArrayList<GcRecord>();
    private final List<HeapSummary> heapSummaries = new ArrayList<HeapSummary>();
    private final List<MetaspaceSummary> metaspaceSummaries = new ArrayList<MetaspaceSummary>();
    private final List<PhasePause> phasePauses = new ArrayList<PhasePause>();
    private final long[] refCodes;
    private final long[] newPauseNanos;
    private final long[] newYoungCollectionNanos;
    private final long[] newOldCollectionNanos;

    public GcUpdateMessage(DataReader in, int version) throws IOException {
        reset = in.readBoolean();
        flags = StreamCodec.readIntegerMap(in);
        configuration = StreamCodec.readByteMap(in);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            collections.add(new GcRecord(in.readInt(), in.readLong(), in.readLong(), in.readLong(), in.readLong(),
                    in.readUTF(), in.readUTF()));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            heapSummaries.add(new HeapSummary(in, version));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            metaspaceSummaries.add(new MetaspaceSummary(in, version));
        }
        count = in.readInt();
        for (int i = 0; i < count; i++) {
            phasePauses.add(new PhasePause(in, version));
        }
        refCodes = StreamCodec.readLongArray(in);
        newPauseNanos = StreamCodec.readLongArray(in);
        newYoungCollectionNanos = StreamCodec.readLongArray(in);
        newOldCollectionNanos = StreamCodec.readLongArray(in);
    }

    public boolean isReset() {
        return reset;
    }

    public Map<String, FlagValue> getFlags() {
        return flags;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public List<GcRecord> getCollections() {
        return collections;
    }

    public List<HeapSummary> getHeapSummaries() {
        return heapSummaries;
    }

    public List<MetaspaceSummary> getMetaspaceSummaries() {
        return metaspaceSummaries;
    }

    public List<PhasePause> getPhasePauses() {
        return phasePauses;
    }

    public long[] getRefCodes() {
        return refCodes;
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
}
